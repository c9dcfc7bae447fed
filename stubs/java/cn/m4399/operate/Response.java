// Stand-in for the China Mobile one-key-login SDK's response (not in the tree), passed along its
// request chain untouched.
package cn.m4399.operate;

class Response {
}

package cn.m4399.operate;

/**
 * Marks the outcome of a face verification as the vendor SDK gave it.
 */
public interface FaceResult {
}

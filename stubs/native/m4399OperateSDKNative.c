void m4399OperateSDKNative_stub(void) {}

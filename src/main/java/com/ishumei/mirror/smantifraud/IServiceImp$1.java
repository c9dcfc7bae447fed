/*
 * Binder stub that answers hasMagiskMount with the flag its owning service last stored.
 */
package com.ishumei.mirror.smantifraud;

final class IServiceImp$1
  extends IService.Stub
{
  private IServiceImp owner;
  
  IServiceImp$1(IServiceImp paramIServiceImp)
  {
    super();
    owner = paramIServiceImp;
  }
  
  public final boolean hasMagiskMount()
  {
    return owner.magiskMount;
  }
}

/*
 * Consumer that binds a ReaderPaginationController and another Consumer; on accept it casts its
 * argument to Boolean and passes all three to a static method of the controller.
 */
package net.daldania.markor.activity;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final class ReaderPaginationController$$ExternalSyntheticLambda37 implements Consumer {
  public final /* synthetic */ ReaderPaginationController f$0;
  public final /* synthetic */ Consumer f$1;

  public /* synthetic */ ReaderPaginationController$$ExternalSyntheticLambda37(ReaderPaginationController readerPaginationController, Consumer consumer) {
    this.f$0 = readerPaginationController;
    this.f$1 = consumer;
  }

  @Override // java.util.function.Consumer
  public final void accept(Object obj) {
    // A non-Boolean argument fails the cast with ClassCastException before the controller is
    // reached.
    ReaderPaginationController.$r8$lambda$QbcNTII__iPTtOCL6WzG9P7W6vA(this.f$0, this.f$1, (Boolean) obj);
  }

  @Override // java.util.function.Consumer
  public /* synthetic */ Consumer andThen(Consumer consumer) {
    // Chaining delegates to the default andThen in Consumer$_CC.
    return Consumer$_CC.$default$andThen(this, consumer);
  }
}

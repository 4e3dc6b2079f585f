/*
 * Zero-argument suspend function value for ApiSessionStore. invoke asks create for a new instance
 * bound to the given continuation, then calls invokeSuspend with Unit, which returns at once.
 * Nothing is stored between calls apart from the label.
 */
package ke.co.twinfusion.leadpulse.ui.state;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

/** Empty suspend callback: completes immediately without doing anything. */
final class ApiSessionStore$3 extends SuspendLambda implements Function1<Continuation<? super Unit>, Object> {
    int label;

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // label is never advanced because the single step cannot suspend, so a nonzero value
        // signals an out-of-order resume.
        if (label != 0) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Rethrows the exception if the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    ApiSessionStore$3(Continuation<? super ApiSessionStore$3> continuation) {
        // The 1 is the arity: the continuation is the only argument.
        super(1, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Continuation<?> continuation) {
        return (Continuation) new ApiSessionStore$3((Continuation) continuation);
    }

    @Override
    public final Object invoke(Continuation<? super Unit> continuation) {
        return ((ApiSessionStore$3) (Object) create(continuation)).invokeSuspend(Unit.INSTANCE);
    }
}

/*
 * Suspend function value with no parameters, used by ApiSessionStore. Calling invoke creates a new
 * instance for the caller's continuation, and invokeSuspend finishes in one pass, returning Unit
 * without reaching a suspension point.
 */
package ke.co.twinfusion.leadpulse.ui.state;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

/** Empty suspend callback: completes immediately without doing anything. */
final class ApiSessionStore$5 extends SuspendLambda implements Function1<Continuation<? super Unit>, Object> {
    int label;

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Because there is only one step, label must still be 0 here; otherwise the resume came
        // before invoke.
        if (label != 0) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A failure carried in the result is rethrown before Unit is returned.
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    ApiSessionStore$5(Continuation<? super ApiSessionStore$5> continuation) {
        // Arity 1 covers just the continuation.
        super(1, (Continuation) continuation);
    }

    @Override
    public final Continuation<Unit> create(Continuation<?> continuation) {
        return (Continuation) new ApiSessionStore$5((Continuation) continuation);
    }

    @Override
    public final Object invoke(Continuation<? super Unit> continuation) {
        return ((ApiSessionStore$5) (Object) create(continuation)).invokeSuspend(Unit.INSTANCE);
    }
}

/*
 * Coroutine body started by launchRefresh. It reads the token from the current session, suspends
 * on repo.refresh, and writes the returned session into sessionState. label tells the first entry
 * (0) from the resume after refresh (1). spilled carries the scope in at the start and then holds
 * the state across the suspension. A throwable from refresh, from the resumed result or from
 * storing the session is caught and discarded, so sessionState keeps its previous value.
 */
package com.privetra.core;

import androidx.compose.runtime.MutableState;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that refreshes the session token and stores the new session; failures are ignored.
 */
final class KoolSessionRefresh extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Holds the scope given to create until the first step runs, then holds the session state
     * while refresh is suspended.
     */
    private Object spilled;
    int label;
    final KoolAuthRepo repo;
    final MutableState<KoolSession> sessionState;

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // 0 means not started and 1 means waiting on refresh; any other value means the coroutine
        // was resumed without being invoked.
        int label = this.label;
        done: {
            Throwable failure;
            failed: {
                MutableState state;
                if (label != 0) {
                    if (label != 1) {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    // On resume, the state comes back from spilled, and a failed refresh result is
                    // rethrown here so it reaches the failed block.
                    state = (MutableState) spilled;
                    try {
                        ResultKt.throwOnFailure(result);
                    } catch (Throwable e) {
                        failure = e;
                        break failed;
                    }
                } else {
                    ResultKt.throwOnFailure(result);
                    CoroutineScope scope = (CoroutineScope) spilled;
                    KoolAuthRepo authRepo = repo;
                    state = sessionState;
                    try {
                        Result.Companion companion = Result.Companion;
                        String token = KoolCoreKt.gateSession(state).getToken();
                        // The state and the next label are saved before the call, so a suspension
                        // can resume at step 1 with the same state.
                        spilled = state;
                        this.label = 1;
                        result = authRepo.refresh(token, this);
                        // COROUTINE_SUSPENDED means refresh will resume this object later through
                        // invokeSuspend with label 1; any other value is the session itself, which
                        // falls through to be stored.
                        if (result == suspended) {
                            return suspended;
                        }
                    } catch (Throwable e) {
                        failure = e;
                        break failed;
                    }
                }
                try {
                    // The cast throws if refresh returned something other than a KoolSession; that
                    // throwable also goes to the failed path.
                    KoolCoreKt.setGateSession(state, (KoolSession) result);
                    break done;
                } catch (Throwable e) {
                    failure = e;
                }
            }
            Result.Companion companion = Result.Companion;
            // The failure is wrapped and the result dropped; nothing is rethrown and the state is
            // left untouched.
            ResultKt.createFailure(failure);
        }
        return Unit.INSTANCE;
    }

    KoolSessionRefresh(KoolAuthRepo repo, MutableState<KoolSession> sessionState,
            Continuation<? super KoolSessionRefresh> continuation) {
        super(2, (Continuation) continuation);
        this.repo = repo;
        this.sessionState = sessionState;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        // Each launch gets a fresh instance, so label and spilled start clean, and the scope is
        // stored for step 0 to read.
        KoolSessionRefresh refresh = new KoolSessionRefresh(repo, sessionState, (Continuation) continuation);
        refresh.spilled = value;
        return (Continuation) refresh;
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return ((KoolSessionRefresh) (Object) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}

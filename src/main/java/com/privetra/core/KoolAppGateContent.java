/*
 * Composable body of a gate that picks one of three screens from the session in sessionState: an
 * auth screen when the session is not logged in, a paywall when it is logged in but canUse fails
 * for the value in nowTickState, and otherwise a full-size column with the caller's content above
 * an optional banner. Callbacks handed to those screens are remembered in composition slots and
 * rebuilt only when an instance they are keyed on (repo, scope) changes. Login, logout and refresh
 * all work by writing a new KoolSession into sessionState, which the branch tests read. The owner
 * panel dialog is tested separately after the branch, so it can draw over whichever screen was
 * chosen.
 */
package com.privetra.core;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;

/**
 * Gate body: login screen, paywall, or the app content with a banner, plus the owner panel dialog.
 */
final class KoolAppGateContent implements Function2 {
  final String appName;
  final String priceLabel;
  final KoolAuthRepo repo;
  final CoroutineScope scope;
  /**
   * Shared session holder: the branch tests read it, and the login, logout and refresh callbacks
   * replace its value.
   */
  final MutableState<KoolSession> sessionState;
  /**
   * Time value passed to canUse, so the paywall decision follows whatever this state currently
   * holds.
   */
  final MutableLongState nowTickState;
  final boolean adsReady;
  final KoolLevelPlayIds lp;
  final String appId;
  /**
   * Caller's app UI, called with the session, the interstitial trigger, the owner-panel opener and
   * logout, then the composer and change flags.
   */
  final Function6<KoolSession, Function0<Unit>, Function0<Unit>, Function0<Unit>, Composer, Integer, Unit> content;
  final Function0<Unit> showInterstitial;
  /**
   * Visibility flag for the owner dialog: the opener given to content sets it true, and the
   * dialog's dismiss sets it false.
   */
  final MutableState<Boolean> showOwnerDialogState;

  KoolAppGateContent(String appName, String priceLabel, KoolAuthRepo repo, CoroutineScope scope,
      MutableState<KoolSession> sessionState, MutableLongState nowTickState, boolean adsReady, KoolLevelPlayIds lp,
      String appId,
      Function6<? super KoolSession, ? super Function0<Unit>, ? super Function0<Unit>, ? super Function0<Unit>, ? super Composer, ? super Integer, Unit> content,
      Function0<Unit> showInterstitial, MutableState<Boolean> showOwnerDialogState) {
    this.appName = appName;
    this.priceLabel = priceLabel;
    this.repo = repo;
    this.scope = scope;
    this.sessionState = sessionState;
    this.nowTickState = nowTickState;
    this.adsReady = adsReady;
    this.lp = lp;
    this.appId = appId;
    // The double cast narrows the wildcard parameter to the field's exact type; generics are not
    // checked at run time, so a mismatched function only fails when called.
    this.content = (Function6<KoolSession, Function0<Unit>, Function0<Unit>, Function0<Unit>, Composer, Integer, Unit>) (Function6) content;
    this.showInterstitial = showInterstitial;
    this.showOwnerDialogState = showOwnerDialogState;
  }

  @Override
  public Object invoke(Object composer, Object changed) {
    // Bridges the untyped Function2 entry point to the typed body; changed must be a Number, or
    // the cast throws.
    invoke((Composer) composer, ((Number) changed).intValue());
    return Unit.INSTANCE;
  }

  public final void invoke(Composer composer, int changed) {
    // When the change flags and the composer both allow skipping, the whole body is skipped and
    // the previous output is kept.
    if ((changed & 3) == 2 && composer.getSkipping()) {
      composer.skipToGroupEnd();
    } else {
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(-123155832, changed, -1, "com.privetra.core.KoolAppGateInner.<anonymous>.<anonymous> (KoolCore.kt:399)");
      }
      if (!KoolCoreKt.gateSession(sessionState).isLoggedIn()) {
        composer.startReplaceGroup(861511428);
        composer.startReplaceGroup(861512730);
        // The callback captures only sessionState, so it is created on the first composition at
        // this slot and then reused without any key check.
        Object remembered = composer.rememberedValue();
        if (remembered == Composer.Companion.getEmpty()) {
          remembered = (Function1<KoolSession, Unit>) it -> {
            KoolCoreKt.setGateSession(sessionState, it);
            return Unit.INSTANCE;
          };
          composer.updateRememberedValue(remembered);
        }
        Function1 onLoggedIn = (Function1) remembered;
        composer.endReplaceGroup();
        // The auth screen reports a new session through onLoggedIn, which stores it in
        // sessionState.
        KoolCoreKt.KoolAuthScreen(appName, priceLabel, repo, onLoggedIn, composer, 3072);
        composer.endReplaceGroup();
      } else if (!KoolCoreKt.gateSession(sessionState).canUse(KoolCoreKt.gateNowTick(nowTickState))) {
        composer.startReplaceGroup(861514927);
        String name = appName;
        String price = priceLabel;
        KoolSession session = KoolCoreKt.gateSession(sessionState);
        composer.startReplaceGroup(861516696);
        // The non-short-circuit | makes both changedInstance checks run on every pass, so each
        // composition consumes the same slots; a new scope or repo instance rebuilds onRefresh.
        boolean refreshChanged = composer.changedInstance(scope) | composer.changedInstance(repo);
        CoroutineScope coroutineScope = scope;
        KoolAuthRepo authRepo = repo;
        MutableState state = sessionState;
        Object remembered = composer.rememberedValue();
        if (refreshChanged || remembered == Composer.Companion.getEmpty()) {
          // onRefresh only launches the coroutine and returns; the paywall sees the outcome only
          // when KoolSessionRefresh writes a new session into the state.
          remembered = (Function0<Unit>) () -> launchRefresh(coroutineScope, authRepo, state);
          composer.updateRememberedValue(remembered);
        }
        Function0 onRefresh = (Function0) remembered;
        composer.endReplaceGroup();
        composer.startReplaceGroup(861520599);
        boolean repoChanged = composer.changedInstance(repo);
        KoolAuthRepo logoutRepo = repo;
        MutableState logoutState = sessionState;
        Object rememberedLogout = composer.rememberedValue();
        if (repoChanged || rememberedLogout == Composer.Companion.getEmpty()) {
          rememberedLogout = (Function0<Unit>) () -> {
            // Clears the repo first, then replaces the session with a newly constructed
            // KoolSession.
            logoutRepo.clear();
            KoolCoreKt.setGateSession(logoutState,
                new KoolSession());
            return Unit.INSTANCE;
          };
          composer.updateRememberedValue(rememberedLogout);
        }
        Function0 onLogout = (Function0) rememberedLogout;
        composer.endReplaceGroup();
        KoolCoreKt.KoolPaywallScreen(name, price, session, onRefresh, onLogout, composer, 0);
        composer.endReplaceGroup();
      } else {
        composer.startReplaceGroup(937452688);
        Modifier columnModifier = SizeKt.fillMaxSize(Modifier.Companion, 1.0F);
        ComposerKt.sourceInformationMarkerStart(composer, -483455358,
            "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo");
        // Children are stacked from the top and aligned to the start edge.
        MeasurePolicy columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(),
            Alignment.Companion.getStart(), composer, 0);
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh");
        int columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
        CompositionLocalMap columnLocals = composer.getCurrentCompositionLocalMap();
        Modifier columnMaterialized = ComposedModifierKt.materializeModifier(composer, columnModifier);
        Function0<ComposeUiNode> columnFactory = ComposeUiNode.Companion.getConstructor();
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
        // Guards node creation: the composer must have an applier before it can build a layout
        // node.
        if (!(composer.getApplier() instanceof Applier)) {
          ComposablesKt.invalidApplier();
        }
        composer.startReusableNode();
        // On the first composition a new layout node is created; on later passes the existing node
        // is reused and only its changed properties are written.
        if (composer.getInserting()) {
          composer.createNode(columnFactory);
        } else {
          composer.useNode();
        }
        setUpdater(composer, columnPolicy, ComposeUiNode.Companion.getSetMeasurePolicy());
        setUpdater(composer, columnLocals, ComposeUiNode.Companion.getSetResolvedCompositionLocals());
        Function2 setColumnKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
        // Same compare-then-write rule as setUpdater, applied inline to the composite key hash.
        if (composer.getInserting()
            || !Intrinsics.areEqual(composer.rememberedValue(), Integer.valueOf(columnKeyHash))) {
          composer.updateRememberedValue(columnKeyHash);
          composer.apply(columnKeyHash, setColumnKeyHash);
        }
        setUpdater(composer, columnMaterialized, ComposeUiNode.Companion.getSetModifier());
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo");
        // Weight 1 with fill true gives the Box all the height the column has left after measuring
        // the banner, so the banner ends up below the content at the bottom.
        Modifier boxModifier = ColumnScopeInstance.INSTANCE.weight(
            Modifier.Companion, 1.0F, true);
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo");
        // Content inside the Box is placed at the top-start corner, and the Box's minimum
        // constraints are not passed on to it.
        MeasurePolicy boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.getTopStart(), false);
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
            "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh");
        int boxKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
        CompositionLocalMap boxLocals = composer.getCurrentCompositionLocalMap();
        Modifier boxMaterialized = ComposedModifierKt.materializeModifier(composer, boxModifier);
        Function0<ComposeUiNode> boxFactory = ComposeUiNode.Companion.getConstructor();
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
        if (!(composer.getApplier() instanceof Applier)) {
          ComposablesKt.invalidApplier();
        }
        composer.startReusableNode();
        if (composer.getInserting()) {
          composer.createNode(boxFactory);
        } else {
          composer.useNode();
        }
        setUpdater(composer, boxPolicy, ComposeUiNode.Companion.getSetMeasurePolicy());
        setUpdater(composer, boxLocals, ComposeUiNode.Companion.getSetResolvedCompositionLocals());
        Function2 setBoxKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
        if (composer.getInserting()
            || !Intrinsics.areEqual(composer.rememberedValue(), Integer.valueOf(boxKeyHash))) {
          composer.updateRememberedValue(boxKeyHash);
          composer.apply(boxKeyHash, setBoxKeyHash);
        }
        setUpdater(composer, boxMaterialized, ComposeUiNode.Companion.getSetModifier());
        ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo");
        // The session given to content is read at this composition; later changes reach content
        // through recomposition.
        KoolSession session = KoolCoreKt.gateSession(sessionState);
        composer.startReplaceGroup(-1577810206);
        Object rememberedOwner = composer.rememberedValue();
        // The opener captures only the dialog flag, so it is remembered once for this slot.
        if (rememberedOwner == Composer.Companion.getEmpty()) {
          rememberedOwner = (Function0<Unit>) () -> {
            KoolCoreKt.setGateOwnerDialogShown(showOwnerDialogState, true);
            return Unit.INSTANCE;
          };
          composer.updateRememberedValue(rememberedOwner);
        }
        Function0 onOpenOwnerPanel = (Function0) rememberedOwner;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1577809235);
        // Keyed on the repo instance, so a new repo rebuilds this logout callback.
        boolean repoChanged = composer.changedInstance(repo);
        Object rememberedLogout = composer.rememberedValue();
        if (repoChanged || rememberedLogout == Composer.Companion.getEmpty()) {
          rememberedLogout = (Function0<Unit>) () -> {
            repo.clear();
            KoolCoreKt.setGateSession(sessionState,
                new KoolSession());
            return Unit.INSTANCE;
          };
          composer.updateRememberedValue(rememberedLogout);
        }
        Function0 onLogout = (Function0) rememberedLogout;
        composer.endReplaceGroup();
        // content is composed inside the weighted Box, above the banner.
        content.invoke(session, showInterstitial, onOpenOwnerPanel, onLogout, composer, 384);
        ComposerKt.sourceInformationMarkerEnd(composer);
        // Closes the Box node; the source markers are then closed in reverse order of opening.
        composer.endNode();
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        composer.startReplaceGroup(770380181);
        // No banner row exists for ad-free sessions. Otherwise LevelPlay is used only when ads are
        // ready and lp is non-null, with the house banner as the fallback.
        if (!KoolCoreKt.gateSession(sessionState).isAdFree()) {
          if (adsReady && lp != null) {
            // Each banner sits in its own replace group, so switching between them discards the
            // previous banner's slots instead of reusing them.
            composer.startReplaceGroup(770382638);
            KoolCoreKt.KoolLevelPlayBanner(lp.getBanner(), appId, composer, 0, 0);
          } else {
            composer.startReplaceGroup(770383999);
            KoolCoreKt.KoolHouseBanner(appId, composer, 0);
          }
          composer.endReplaceGroup();
        }
        composer.endReplaceGroup();
        ComposerKt.sourceInformationMarkerEnd(composer);
        // Closes the Column node, which ends the third branch's layout.
        composer.endNode();
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        composer.endReplaceGroup();
      }
      // The flag is not reset here, so if the session stops being an owner while the flag is set,
      // the dialog stays hidden until an owner session returns.
      if (KoolCoreKt.gateOwnerDialogShown(showOwnerDialogState)
          && KoolCoreKt.gateSession(sessionState).isOwner()) {
        // Token and email are read again on each composition, so the dialog gets the current
        // session's values.
        String token = KoolCoreKt.gateSession(sessionState).getToken();
        String email = KoolCoreKt.gateSession(sessionState).getEmail();
        composer.startReplaceGroup(861547365);
        Object remembered = composer.rememberedValue();
        // onDismiss captures only the flag, so it is created once for this slot.
        if (remembered == Composer.Companion.getEmpty()) {
          remembered = (Function0<Unit>) () -> {
            KoolCoreKt.setGateOwnerDialogShown(showOwnerDialogState, false);
            return Unit.INSTANCE;
          };
          composer.updateRememberedValue(remembered);
        }
        Function0 onDismiss = (Function0) remembered;
        composer.endReplaceGroup();
        KoolCoreKt.KoolOwnerPanelDialog(appName, token, email, repo, onDismiss, composer, 24576);
      }
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd();
      }
    }
  }

  /**
   * Starts KoolSessionRefresh in the given scope without waiting for it; the null continuation is
   * fine because launch builds the running instance through create.
   */
  private static final Unit launchRefresh(CoroutineScope scope, KoolAuthRepo repo, MutableState sessionState)
  {
    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        (Function2) new KoolSessionRefresh(repo, sessionState, null));
    return Unit.INSTANCE;
  }

  // Updater.set: writes a node property only on insertion or when the remembered value differs.
  private static void setUpdater(Composer updater, Object value, Function2 block) {
    // Values are compared with equals through Intrinsics.areEqual, so a new but equal object does
    // not trigger a write.
    if (updater.getInserting() || !Intrinsics.areEqual(updater.rememberedValue(), value)) {
      updater.updateRememberedValue(value);
      updater.apply(value, block);
    }
  }
}

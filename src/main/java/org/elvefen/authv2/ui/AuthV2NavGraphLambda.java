/*
 * Adapts buildAuthV2NavGraph to a one-argument Kotlin function. The constructor captures every
 * dependency the graph builder needs, and invoke forwards them all with the NavGraphBuilder it
 * receives, so an instance can be handed wherever a Function1 taking the builder is expected.
 */
package org.elvefen.authv2.ui;

import android.content.Context;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.navigation.NavGraphBuilder;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class AuthV2NavGraphLambda implements Function1 {
    public final AuthCoordinatorViewModel viewModel;
    public final Context context;
    public final State state;
    public final List list;
    public final ManagedActivityResultLauncher firstLauncher;
    public final ManagedActivityResultLauncher secondLauncher;
    public final ManagedActivityResultLauncher thirdLauncher;
    public final MutableState mutableState;

    /**
     * Each argument is stored as given. The three launchers keep their order, so first, second and
     * third become buildAuthV2NavGraph's fifth, sixth and seventh arguments.
     */
    public AuthV2NavGraphLambda(AuthCoordinatorViewModel authCoordinatorViewModel, Context context, State state, List list, ManagedActivityResultLauncher managedActivityResultLauncher, ManagedActivityResultLauncher managedActivityResultLauncher2, ManagedActivityResultLauncher managedActivityResultLauncher3, MutableState mutableState) {
        this.viewModel = authCoordinatorViewModel;
        this.context = context;
        this.state = state;
        this.list = list;
        this.firstLauncher = managedActivityResultLauncher;
        this.secondLauncher = managedActivityResultLauncher2;
        this.thirdLauncher = managedActivityResultLauncher3;
        this.mutableState = mutableState;
    }

    /**
     * Function1 is used raw here, so invoke takes and returns Object.
     */
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument is cast to NavGraphBuilder without a check, so any other type throws
        // ClassCastException. The result is whatever buildAuthV2NavGraph returns.
        return AuthV2NavigationKt.buildAuthV2NavGraph(this.viewModel, this.context, this.state, this.list, this.firstLauncher, this.secondLauncher, this.thirdLauncher, this.mutableState, (NavGraphBuilder) obj);
    }
}

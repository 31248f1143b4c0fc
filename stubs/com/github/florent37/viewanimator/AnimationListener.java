// Stands in for ViewAnimator's AnimationListener: the start/stop callbacks, as Java interfaces so Kotlin
// lambdas convert to them.
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}

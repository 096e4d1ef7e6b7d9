/*
 * Stand-in for CircleProgressView's AnimationStateChangedListener (at.grabner.circleprogress),
 * which no registry serves.
 */
package at.grabner.circleprogress;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState animationState);
}

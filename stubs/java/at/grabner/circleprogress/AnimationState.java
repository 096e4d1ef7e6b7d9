/*
 * Stand-in for CircleProgressView's AnimationState (at.grabner.circleprogress), which no
 * registry serves: the two states that CountdownActivity reads.
 */
package at.grabner.circleprogress;

public enum AnimationState {
    IDLE,
    ANIMATING
}

/*
 * Damped spring that pulls a value toward a target. Each advance call steps velocity and then
 * value by a time slice derived from dt, stiffness and damping. It snaps to the target once
 * settled, or whenever the slice falls outside [0,1].
 */
package com.soldelix.camera.ui.animation;

public class Spring {
    private final float stiffness;
    private final float damping;
    private float value = 0;
    private float velocity = 0;
    private float target = 0;

    public Spring() {
        this(200, 3.75f);
    }

    public Spring(float stiffness, float damping) {
        this.stiffness = stiffness;
        this.damping = damping;
        // Construction fails when damping exceeds stiffness.
        if (damping > stiffness) {
            throw new IllegalArgumentException("Creating a spring value " +
                    "with excessive stiffness will oscillate endlessly.");
        }
    }

    public float getValue() {
        return value;
    }

    public boolean isMoving() {
        return Math.abs(velocity) >= 0.01f
                || Math.abs(value - target) >= 0.01f;
    }

    public void setValue(float value) {
        this.value = value;
    }
    public void setTarget(float target) {
        this.target = target;
    }

    public void snapToTarget() {
        value = target;
        velocity = 0;
    }

    public float advance(float dt) {
        // With the defaults 200 and 3.75, dt = 16 gives a slice of 16 / 200 × 3.75 = 0.3, and any
        // dt above about 53.3 snaps straight to the target.
        final float time = dt / stiffness * damping;
        if (time > 1 || time < 0) {
            snapToTarget();
            return target;
        }
        // Acceleration is the remaining distance minus twice the velocity, so the velocity term
        // acts as damping.
        final float a = target - value - 2 * velocity;
        velocity += a * time;
        value += velocity * time;
        if (!isMoving()) {
            snapToTarget();
        }
        // Returns the target rather than the updated value; getValue gives the current position.
        return target;
    }
}

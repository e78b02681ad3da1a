/*
 * Stand-in for the native speed engine (the library that really changes the game's clock; it
 * cannot be had here). It keeps the speed it is given and reports it; SpeedupNative calls it.
 */
package stubs;

public final class SpeedEngine {

    private static volatile float speed = 1f;

    private SpeedEngine() {
    }

    public static void setSpeed(float speed) {
        SpeedEngine.speed = speed;
        System.out.println("[speed engine] speed " + speed);
    }

    public static float getSpeed() {
        return speed;
    }
}

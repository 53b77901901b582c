/*
 * Declares the three control calls of a grouping run: start, pause, stop.
 */
package app.face.group;

public interface GroupController {

    void start();

    void pause();

    void stop();
}

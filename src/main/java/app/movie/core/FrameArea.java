/*
 * Seven frame area constants, each given an index from 0 to 6 that matches its declaration order.
 */
package app.movie.core;

public enum FrameArea {
    CORE_AREA(0),
    CURRENT_CAPTURE_AREA(1),
    CAPTURE_AREA(2),
    DISP_AREA(3),
    CORRECTED_DISP_AREA(4),
    CORRECTED_DISP_AREA2(5),
    ALL(6);

    FrameArea(int index) {
    }
}

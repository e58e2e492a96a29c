/*
 * Draws one freehand stroke into a CanvasView's controller in two ways. The first calls the
 * controller's touch handlers with points directly. The second feeds the view raw MotionEvents
 * after laying it out at an offset within its parent. Each test expects exactly one FreehandObject
 * in the model, and the second also expects the stroke's left edge to equal the event's own x.
 */
package com.alnorex.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.alnorex.canvas.canvasModel.FreehandObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest {

    @Test
    public void freehandStrokeLandsInTheModel() {
        CanvasView view = new CanvasView(RuntimeEnvironment.getApplication());
        CanvasController controller = view.curController;
        controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "main");
        controller.switchToTool(CanvasController.Tool.FREEHAND);

        controller.singleTouchDownEventHandle(new PointF(10, 10));
        controller.singleTouchDragEventHandle(new PointF(50, 40));
        controller.singleTouchDragEventHandle(new PointF(90, 80));
        controller.singleTouchReleaseEventHandle(new PointF(90, 80));

        assertEquals(1, controller.getCurrentCanvasModel().getAllCanvasObjects().size());
        assertTrue(controller.getCurrentCanvasModel().getAllCanvasObjects().get(0) instanceof FreehandObject);
    }

    @Test
    public void touchesDrawOnAViewLaidOutAwayFromItsParentsCorner() {
        CanvasView view = new CanvasView(RuntimeEnvironment.getApplication());
        // Left and top of 100 put the view away from its parent's corner; MotionEvent coordinates
        // are relative to the view, so a stroke starting at x 10 is expected at 10 and not 110.
        view.layout(100, 100, 900, 700);
        CanvasController controller = view.curController;
        controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "main");
        controller.switchToTool(CanvasController.Tool.FREEHAND);

        float[][] stroke = { { 10, 10 }, { 50, 40 }, { 90, 80 } };
        // Four events from three points: i 0 is DOWN at (10,10), i 1 and 2 are MOVEs to (50,40)
        // and (90,80), and i 3 is UP, reusing (90,80) through Math.min(i, 2); event times step by
        // 20 ms.
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] at = stroke[Math.min(i, 2)];
            MotionEvent event = MotionEvent.obtain(0, i * 20, action, at[0], at[1], 0);
            view.onTouchEvent(event);
            // Each obtained event goes back to MotionEvent's pool once the view has handled it.
            event.recycle();
        }

        assertEquals(1, controller.getCurrentCanvasModel().getAllCanvasObjects().size());
        assertEquals(10f, controller.getCurrentCanvasModel().getAllCanvasObjects().get(0).frame().left, 0f);
    }
}

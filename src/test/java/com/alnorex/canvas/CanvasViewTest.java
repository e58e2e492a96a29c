package com.alnorex.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;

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
}

/*
 * Exercises the drawing library through the controller of a CanvasView laid out at 800 by 600,
 * with a model tagged "main": models by tag, each drawing tool, selection, the eraser, two-finger
 * scale and rotate, undo groups, clearing and export. Gestures are simulated by drag, which sends
 * a down, a midpoint drag, an end drag and a release, and by tap, which sends a down and a release
 * at one point. A status listener copies the undo and redo flags into fields so tests can see when
 * they change. RecordingCanvas is used where a test needs what was drawn rather than pixels; pixel
 * checks run in native graphics mode.
 */
package com.alnorex.canvas.canvasModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alnorex.canvas.CanvasController;
import com.alnorex.canvas.CanvasController.Tool;
import com.alnorex.canvas.CanvasStatusListener;
import com.alnorex.canvas.CanvasView;
import com.alnorex.canvas.tools.ShapeTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The drawing library's jobs, driven through CanvasView's controller as a caller drives them. */
@RunWith(RobolectricTestRunner.class)
public class CanvasJobsTest {

    private CanvasController controller;
    /**
     * Hold the last values reported through undoStatus and redoStatus; JUnit makes a new instance
     * per test, so both start false in each test.
     */
    private boolean canUndo, canRedo;

    /** A canvas that records what is drawn on it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Bounds of each path drawn, in draw order, taken from the Path with computeBounds's exact
         * flag set.
         */
        final List<RectF> paths = new ArrayList<RectF>();
        /**
         * Counts circles and bitmaps drawn, so a test can tell that marks other than paths were
         * drawn.
         */
        int marks;
        /**
         * Backed by a real 800 by 600 bitmap so that draw calls not overridden here still have a
         * surface.
         */
        RecordingCanvas() { super(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)); }
        @Override public void drawPath(Path path, Paint paint) {
            RectF r = new RectF();
            path.computeBounds(r, true);
            paths.add(r);
        }
        @Override public void drawCircle(float cx, float cy, float radius, Paint paint) { marks++; }
        @Override public void drawBitmap(Bitmap b, float left, float top, Paint paint) { marks++; }
    }

    @Before
    public void setUp() {
        CanvasView view = new CanvasView(RuntimeEnvironment.getApplication());
        // The view gets the same 800 by 600 size as the model, so touch points and model
        // coordinates match in these tests.
        view.layout(0, 0, 800, 600);
        controller = view.curController;
        controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "main");
        // Only the undo and redo flags are recorded; the text editing callbacks do nothing.
        controller.registerForStatusListener(new CanvasStatusListener() {
            public void undoStatus(boolean on) { canUndo = on; }
            public void redoStatus(boolean on) { canRedo = on; }
            public void startTextEdit(PointF p1) { }
            public void endTextEdit() { }
        });
    }

    private List<CanvasObject> objects() {
        return controller.getCurrentCanvasModel().getAllCanvasObjects();
    }

    /**
     * The midpoint drag gives tools more than one drag point; for example drag(100,100,300,200)
     * sends (200,150) and then (300,200).
     */
    private void drag(float x1, float y1, float x2, float y2) {
        controller.singleTouchDownEventHandle(new PointF(x1, y1));
        controller.singleTouchDragEventHandle(new PointF((x1 + x2) / 2, (y1 + y2) / 2));
        controller.singleTouchDragEventHandle(new PointF(x2, y2));
        controller.singleTouchReleaseEventHandle(new PointF(x2, y2));
    }

    /**
     * There is no drag between the down and the release, so a tool that needs movement adds
     * nothing.
     */
    private void tap(float x, float y) {
        controller.singleTouchDownEventHandle(new PointF(x, y));
        controller.singleTouchReleaseEventHandle(new PointF(x, y));
    }

    @Test
    public void canvasModelsByTag() {
        // A new tag is expected to return 0 and a tag differing only in case to return -1, so tags
        // are compared without case. setCurrentCanvasTo likewise finds "main" from "Main", and the
        // model keeps the lowercase tag it was given.
        assertEquals(0, controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "page2"));
        assertEquals(-1, controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "PAGE2"));
        assertEquals(0, controller.setCurrentCanvasTo("Main"));
        assertEquals("main", controller.getCurrentCanvasModel().getCanvasModelTag());
        controller.releaseCanvasModelWithTag("page2");
        assertEquals(-1, controller.setCurrentCanvasTo("page2"));
        // After every model is released none is current, and a tag released earlier can no longer
        // be made current.
        controller.releaseAllCanvasModel();
        assertNull(controller.getCurrentCanvasModel());

        // Released by tag while no model is current.
        controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "main");
        controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "page2");
        controller.releaseCanvasModelWithTag("page2");
        controller.releaseCanvasModelWithTag("main");
        assertEquals(-1, controller.setCurrentCanvasTo("main"));
    }

    @Test
    public void penStrokeKeepsColourWidthAndItsBounds() {
        // Colour and width are set before the tool is chosen. The stroke runs from (100,100)
        // through (200,150) to (300,200), so its bounds are expected to be exactly the two end
        // points.
        controller.setColor(Color.RED);
        controller.setToolWidth(Tool.FREEHAND, 8f);
        controller.switchToTool(Tool.FREEHAND);
        drag(100, 100, 300, 200);

        FreehandObject stroke = (FreehandObject) objects().get(0);
        assertEquals(Color.RED, stroke.pathColor);
        assertEquals(8f, stroke.pathWidth, 0f);
        assertEquals(new RectF(100, 100, 300, 200), stroke.frame());
    }

    @Test
    public void highlighterIsTranslucentAndWide() {
        controller.setColor(Color.RED);
        // No width is set here: the highlighter is expected to give red an alpha of 0x96 and a
        // width of 15 by itself.
        controller.switchToTool(Tool.HIGHLIGHTER);
        drag(100, 100, 300, 200);

        FreehandObject stroke = (FreehandObject) objects().get(0);
        assertEquals(0x96FF0000, stroke.pathColor);
        assertEquals(15f, stroke.pathWidth, 0f);
    }

    @Test
    public void straightLineNeedsMovement() {
        controller.switchToTool(Tool.LINE);
        // A tap leaves the model empty; only the drag adds a LineObject, whose frame spans both
        // ends.
        tap(50, 50);
        assertEquals(0, objects().size());
        drag(50, 50, 250, 150);
        assertTrue(objects().get(0) instanceof LineObject);
        assertEquals(new RectF(50, 50, 250, 150), objects().get(0).frame());
    }

    @Test
    public void linesAndShapesLandWhereDrawnOnACanvasAwayFromTheOrigin() {
        // Objects are read from the current model, and their frames are expected to equal the
        // touch points, not shifted by this model's (100,50) origin.
        controller.allocateCanvasModel(new Rect(100, 50, 900, 650), "offset");
        controller.switchToTool(Tool.LINE);
        drag(150, 150, 350, 250);
        controller.switchToTool(Tool.SHAPE);
        controller.setShape(ShapeTool.Shape.RECTANGLE);
        drag(400, 400, 500, 500);
        assertEquals(new RectF(150, 150, 350, 250), objects().get(0).frame());
        assertEquals(new RectF(400, 400, 500, 500), objects().get(1).frame());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zoomedShapeIsDrawnInsideItsOutline() {
        controller.switchToTool(Tool.SHAPE);
        controller.setShape(ShapeTool.Shape.RECTANGLE);
        controller.fillShape(true);
        controller.setShapeFilledColor(Color.GREEN);
        drag(100, 100, 200, 200);
        // At scale 2 the square drawn from 100 to 200 is expected to cover 200 to 400 on screen,
        // so pixel (350,350) is green only when the zoomed fill is drawn.
        controller.getCurrentCanvasModel().setScale(2, null);
        Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        controller.getCurrentCanvasModel().render(new Canvas(screen));
        assertEquals(Color.GREEN, screen.getPixel(350, 350));
    }

    @Test
    public void shapesTakeTheFillColourAndFilledOnesAreHit() {
        controller.switchToTool(Tool.SHAPE);
        controller.fillShape(true);
        controller.setShapeFilledColor(Color.GREEN);
        // One shape is drawn per Shape value, all over the same square; the checks on indices 0 to
        // 3 expect values() in the order circle, oval, triangle, rectangle.
        ShapeTool.Shape[] shapes = ShapeTool.Shape.values();
        for (ShapeTool.Shape shape : shapes) {
            controller.setShape(shape);
            drag(100, 100, 300, 300);
        }
        assertEquals(shapes.length, objects().size());
        assertTrue(objects().get(0) instanceof CircleObject);
        assertTrue(objects().get(1) instanceof OvalObject);
        assertTrue(objects().get(2) instanceof TriangleObject);
        assertTrue(objects().get(3) instanceof RectangleObject);
        for (CanvasObject shape : objects()) {
            assertEquals(Color.GREEN, ((ShapeObject) shape).getFilledColor());
        }
        // The filled rectangle is hit at its centre, while the unfilled one drawn next is expected
        // not to be hit at its centre, so an outline's interior does not count.
        assertTrue(objects().get(3).hitTest(new PointF(200, 200)));

        controller.fillShape(false);
        controller.setShape(ShapeTool.Shape.RECTANGLE);
        drag(400, 400, 500, 500);
        assertFalse(objects().get(4).hitTest(new PointF(450, 450)));
    }

    @Test
    public void imageIsAddedAndScaledAndRotatedWithTwoFingers() {
        // The bitmap is 100 px square but placed in a 200 by 200 rect at (100,100), whose centre
        // is (200,200).
        controller.addImageToCurrentCanvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888),
                new RectF(100, 100, 300, 300));
        assertTrue(controller.isExistImage());
        CanvasObject image = objects().get(0);

        controller.switchToTool(Tool.SELECTION);
        // Both fingers fall on the image, so the controller takes the gesture. Scale 2 and 30
        // degrees are expected on the image with its centre still at x 200, and one undo is
        // expected to bring back scale 1 and angle 0, so the whole gesture is one undo step.
        assertTrue(controller.askToHandleMultiPoint(new PointF(150, 150), new PointF(250, 250)));
        controller.onScale(2f);
        controller.onRotate(30f);
        controller.endScaleAndRotate();
        assertEquals(2f, image.getScale(), 0.001f);
        assertEquals(30f, image.getRotateAngle(), 0.001f);
        assertEquals(200f, image.boundingRect().centerX(), 1f);

        controller.undo();
        assertEquals(1f, image.getScale(), 0.001f);
        assertEquals(0f, image.getRotateAngle(), 0.001f);
    }

    @Test
    public void twoFingersOffAnyImageLeaveNothingToUndo() {
        controller.switchToTool(Tool.SELECTION);
        // Neither finger is on an object, so the gesture is refused, and ending it anyway must not
        // turn undo on.
        assertFalse(controller.askToHandleMultiPoint(new PointF(10, 10), new PointF(20, 20)));
        controller.endScaleAndRotate();
        assertFalse(canUndo);
    }

    @Test
    public void selectionByTapOrRubberBandThenMove() {
        controller.switchToTool(Tool.SHAPE);
        controller.setShape(ShapeTool.Shape.RECTANGLE);
        controller.fillShape(true);
        drag(100, 100, 200, 200);
        controller.switchToTool(Tool.FREEHAND);
        drag(400, 400, 500, 450);
        CanvasObject rect = objects().get(0);
        CanvasObject stroke = objects().get(1);

        controller.switchToTool(Tool.SELECTION);
        // A tap inside the filled rectangle selects it; dragging from (150,150) to (170,190) moves
        // it by (20,40), taking its frame from 100..200 to (120,140,220,240).
        tap(150, 150);
        assertTrue(rect.isSelected());
        drag(150, 150, 170, 190);
        assertEquals(new RectF(120, 140, 220, 240), rect.frame());

        // A tap on empty space clears the selection. The rubber band from (380,380) to (520,470)
        // encloses the stroke at (400,400) to (500,450) but not the moved rectangle.
        tap(700, 50);
        assertFalse(rect.isSelected());
        drag(380, 380, 520, 470);
        assertTrue(stroke.isSelected());
        assertFalse(rect.isSelected());
    }

    @Test
    public void hitTestLeavesTheCallersPoint() {
        controller.switchToTool(Tool.FREEHAND);
        drag(100, 100, 300, 200);
        // hitTest is expected to leave the PointF passed to it unchanged.
        PointF pt = new PointF(100, 100);
        assertTrue(objects().get(0).hitTest(pt));
        assertEquals(new PointF(100, 100), pt);
    }

    @Test
    public void eraserRemovesEveryObjectUnderIt() {
        controller.switchToTool(Tool.FREEHAND);
        // Two strokes cross at (200,200) and a third lies far away; one eraser tap at the crossing
        // is expected to remove both crossing strokes and keep only the one whose left is 600.
        drag(100, 200, 300, 200);
        drag(200, 100, 200, 300);
        drag(600, 500, 700, 500);
        controller.switchToTool(Tool.ERASER);
        tap(200, 200);
        assertEquals(1, objects().size());
        assertEquals(600f, objects().get(0).frame().left, 0f);
    }

    @Test
    public void pointerDrawsATrailAndAddsNothing() {
        controller.switchToTool(Tool.POINTER);
        // The pointer tool adds no object, but rendering afterwards is expected to draw circle or
        // bitmap marks for its trail.
        drag(100, 100, 200, 200);
        assertEquals(0, objects().size());
        RecordingCanvas canvas = new RecordingCanvas();
        controller.render(canvas);
        assertTrue(canvas.marks > 0);
    }

    @Test
    public void undoAndRedoTellTheListener() {
        controller.switchToTool(Tool.FREEHAND);
        // Undo starts off. One stroke turns undo on with redo off, undoing it empties the model
        // and turns redo on, and redo brings the stroke back.
        assertFalse(canUndo);
        drag(100, 100, 300, 200);
        assertTrue(canUndo);
        assertFalse(canRedo);
        controller.undo();
        assertEquals(0, objects().size());
        assertTrue(canRedo);
        controller.redo();
        assertEquals(1, objects().size());
    }

    @Test
    public void undoingAGroupTakesItsStepsBackNewestFirst() {
        controller.switchToTool(Tool.FREEHAND);
        drag(100, 100, 300, 200);
        CanvasObject stroke = objects().get(0);
        CanvasModel model = controller.getCurrentCanvasModel();
        // The move and the removal between start and end form one group. One undo is expected to
        // restore the stroke at its original left of 100, which holds only if the removal is
        // undone before the move.
        model.startUndoGroup();
        model.moveCanvasObject(stroke, new PointF(400, 300), true);
        model.removeCanvasObject(stroke, true);
        model.endUndoGroup();
        controller.undo();
        assertEquals(1, objects().size());
        assertEquals(100f, stroke.frame().left, 0f);
    }

    @Test
    public void clearCurrentAndAllModels() {
        controller.switchToTool(Tool.FREEHAND);
        drag(100, 100, 300, 200);
        // Clearing with false is expected to stay undoable, since undo restores the stroke.
        // Clearing all with true is expected to empty every model, main included, and to leave
        // undo off.
        controller.clearCurrentCanvasModel(false);
        assertEquals(0, objects().size());
        controller.undo();
        assertEquals(1, objects().size());

        controller.allocateCanvasModel(new Rect(0, 0, 800, 600), "page2");
        drag(100, 100, 300, 200);
        controller.clearAllCanvasModel(true);
        assertEquals(0, objects().size());
        assertFalse(canUndo);
        controller.setCurrentCanvasTo("main");
        assertEquals(0, objects().size());
    }

    @Test
    public void exportDrawsTheModelScaled() {
        controller.switchToTool(Tool.LINE);
        drag(100, 100, 300, 200);
        RecordingCanvas canvas = new RecordingCanvas();
        // At ratio 0.5 with no offset, the single line is expected to reach the canvas as exactly
        // one path.
        controller.drawCanvasToBitmap(canvas, 0.5f, 0.5f, 0f, 0f);
        assertEquals(1, canvas.paths.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportIncludesImagesAtFullAndReducedSize() {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF8040C0);
        controller.addImageToCurrentCanvas(image, new RectF(100, 100, 300, 300));
        // At ratio 1 and at 0.5, the image colour is expected at (200,200) scaled by the ratio,
        // the image's centre, and white at (50,50) scaled the same way, outside it.
        for (float ratio : new float[] { 1f, 0.5f }) {
            Bitmap export = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            export.eraseColor(Color.WHITE);
            controller.drawCanvasToBitmap(new Canvas(export), ratio, ratio, 0f, 0f);
            assertEquals(0xFF8040C0, export.getPixel((int) (200 * ratio), (int) (200 * ratio)));
            assertEquals(Color.WHITE, export.getPixel((int) (50 * ratio), (int) (50 * ratio)));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportDrawsADotWhereItsStrokeIs() {
        // The points lie in the frame at (100,100), so the point (40,40) sits at (140,140) and
        // lands at (70,70) at ratio 0.5; black is expected there and white at (90,90), past the
        // stroke.
        List<PointF> dot = new ArrayList<PointF>();
        dot.add(new PointF(40, 40));
        dot.add(new PointF(0, 0));
        dot.add(new PointF(20, 20));
        controller.getCurrentCanvasModel().addCanvasObject(
                new FreehandObject(dot, new RectF(100, 100, 140, 140), Color.BLACK, 10f), true);
        Bitmap export = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        export.eraseColor(Color.WHITE);
        controller.drawCanvasToBitmap(new Canvas(export), 0.5f, 0.5f, 0f, 0f);
        assertEquals(Color.BLACK, export.getPixel(70, 70));
        assertEquals(Color.WHITE, export.getPixel(90, 90));
    }

    @Test
    public void movedHighlighterStrokeIsDrawnWhereItWasMoved() {
        controller.setColor(Color.RED); // alpha 0x96: strokes of one colour are drawn merged
        controller.switchToTool(Tool.HIGHLIGHTER);
        drag(100, 100, 300, 200);
        // After the move, the last path drawn is expected to start near x 400, where the stroke
        // was moved, rather than at its old left of 100.
        controller.getCurrentCanvasModel().moveCanvasObject(objects().get(0), new PointF(400, 300), false);
        RecordingCanvas canvas = new RecordingCanvas();
        controller.getCurrentCanvasModel().render(canvas);
        assertEquals(400f, canvas.paths.get(canvas.paths.size() - 1).left, 1f);
    }
}

/*
 * Draws the chat container child of this layout inside a bubble and draws every other child
 * normally. drawChild picks out that one child and builds a path from its bounds in layout
 * coordinates. It clips the canvas to the path, fills it with the side's colour from EConfig, and
 * then lets the child draw on top. The direction is read once in the constructor and decides which
 * side the triangle sits on. The path, paint and rect are reused on every draw, so no objects are
 * created per frame.
 */
package com.bravivio.base.easemob.views.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;

/**
 * 聊天气泡：一条消息的内容块（昵称、消息内容、已读数、转发提示等纵向排列）。
 * 其中消息内容容器（id 为 android_base_chatContainer 的子 View）画在气泡里：
 * 圆角矩形加一个指向头像一侧的小三角，底色取 EConfig 的左（收到）/右（发出）气泡颜色，
 * 内容按气泡形状裁剪。箭头一侧占 8dp，所以渲染器在箭头一侧多留了内边距。
 * 方向由布局属性 easemob_bubbleDirection 指定（left 收到的消息，right 发出的消息）。
 */
public class BravivioBubbleLayout extends LinearLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private int direction = DIRECTION_LEFT;

    private final Path bubblePath = new Path();
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bodyRect = new RectF();

    /**
     * These are pixel sizes converted from dp once in the constructor. At density 3, arrowWidth is
     * 24px, arrowTop 36px, arrowHeight 36px and radius 12px.
     */
    private final float arrowWidth;
    private final float arrowTop;
    private final float arrowHeight;
    private final float radius;

    public BravivioBubbleLayout(Context context) {
        this(context, null);
    }

    public BravivioBubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BravivioBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arrowWidth = 8 * density;
        arrowTop = 12 * density;
        arrowHeight = 12 * density;
        radius = 4 * density;
        bubblePaint.setStyle(Paint.Style.FILL);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BravivioBubbleLayout);
            // Without the attribute the bubble points left. Only DIRECTION_RIGHT is tested later,
            // so any value other than 1 also draws as left.
            direction = typedArray.getInt(R.styleable.BravivioBubbleLayout_easemob_bubbleDirection, DIRECTION_LEFT);
            typedArray.recycle();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Other children draw unchanged. So does the container before layout, when a zero width or
        // height would give an empty path.
        if (child.getId() != R.id.android_base_chatContainer || child.getWidth() == 0 || child.getHeight() == 0) {
            return super.drawChild(canvas, child, drawingTime);
        }
        buildBubblePath(child);
        // save/restore keeps the clip to this one child, so the children drawn after it are not
        // cut to the bubble.
        canvas.save();
        canvas.clipPath(bubblePath);
        // The colour is read from EConfig on every draw, so a change there shows on the next
        // redraw of this layout.
        bubblePaint.setColor(direction == DIRECTION_RIGHT ? EConfig.getRightChatBackgroundColor() : EConfig.getLeftChatBackgroundColor());
        canvas.drawPath(bubblePath, bubblePaint);
        // The child draws after the fill, so its content lies over the bubble colour and is cut to
        // the rounded corners and the triangle.
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    /**
     * 气泡形状，坐标与子 View 在本布局中的位置一致
     */
    private void buildBubblePath(View child) {
        float left = child.getLeft();
        float top = child.getTop();
        float right = child.getRight();
        float bottom = child.getBottom();
        // 内容过矮时三角贴着上下边
        float aTop = Math.min(arrowTop, Math.max(0, (bottom - top - arrowHeight) / 2));
        // For a child shorter than 12dp the triangle takes the full height, so its lower corner
        // never goes past the bottom edge.
        float aHeight = Math.min(arrowHeight, bottom - top);
        bubblePath.reset();
        if (direction == DIRECTION_RIGHT) {
            // The body stops arrowWidth short of the right edge. The triangle's base lies on the
            // body's edge and its tip on the child's right edge, half its height down.
            bodyRect.set(left, top, right - arrowWidth, bottom);
            bubblePath.addRoundRect(bodyRect, radius, radius, Path.Direction.CW);
            bubblePath.moveTo(right - arrowWidth, top + aTop);
            bubblePath.lineTo(right, top + aTop + aHeight / 2);
            bubblePath.lineTo(right - arrowWidth, top + aTop + aHeight);
        } else {
            // This mirrors the right-hand case: the strip is left open on the left, and the tip
            // sits on the child's left edge.
            bodyRect.set(left + arrowWidth, top, right, bottom);
            bubblePath.addRoundRect(bodyRect, radius, radius, Path.Direction.CW);
            bubblePath.moveTo(left + arrowWidth, top + aTop);
            bubblePath.lineTo(left, top + aTop + aHeight / 2);
            bubblePath.lineTo(left + arrowWidth, top + aTop + aHeight);
        }
        bubblePath.close();
    }
}

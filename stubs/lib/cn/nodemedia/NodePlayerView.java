// Stand-in for NodeMediaClient's NodePlayerView (not served by the registries here): the layout a NodePlayer
// draws into. It keeps the render type and content mode it is given.
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NodePlayerView extends FrameLayout {
    public enum RenderType { SURFACEVIEW }

    public enum UIViewContentMode { ScaleAspectFit }

    private RenderType mRenderType = RenderType.SURFACEVIEW;
    private UIViewContentMode mContentMode = UIViewContentMode.ScaleAspectFit;

    public NodePlayerView(Context context) {
        super(context);
    }

    public NodePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NodePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRenderType(RenderType renderType) {
        mRenderType = renderType;
    }

    public void setUIViewContentMode(UIViewContentMode mode) {
        mContentMode = mode;
    }
}

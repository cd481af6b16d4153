/*
 * A layout that inflates mo_control_layout into itself as its children; both constructors run the
 * same init and the class adds no behavior beyond the inflated views.
 */
package uni.xf.uniplugin_playmodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import uni.xf.uniplugin_playmodule.R;

/**
 * 视频控制层
 */
public class TCVideoControlLayout extends RelativeLayout {
    public TCVideoControlLayout(Context context) {
        super(context);
        init(context);
    }

    public TCVideoControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mo_control_layout, this);
    }
}

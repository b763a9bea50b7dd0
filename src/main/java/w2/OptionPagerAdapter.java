/*
 * Reuses PopBangPagerAdapter, with a null item list selecting tips mode. In tips mode the count
 * comes from TIPS, and each page is the shared layout with its image hidden and a tip string
 * shown. With a list, every call goes to the parent, so kind must be 0 or 1 as it is there.
 */
package w2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnetix.potenzadrive.obd.R;

import java.util.List;

import ui.PopBangPagerAdapter;

/**
 * Pages of the vehicle screen's popups: without items the four tips pages, else the pop-bang
 * options as the pop-bang screen shows them.
 */
public final class OptionPagerAdapter extends PopBangPagerAdapter {
    public static final int[] TIPS = {R.string.vehicleactivity_tip_engine, R.string.vehicleactivity_tip_rpm,
            R.string.vehicleactivity_tip_popbang, R.string.vehicleactivity_tip_volume};

    public OptionPagerAdapter(Context context) {
        // The kind -1 is never read in tips mode, because both overrides return before the
        // parent's item code runs.
        super(context, null, -1);
    }

    public OptionPagerAdapter(Context context, List items, int kind) {
        super(context, items, kind);
    }

    @Override
    public int getCount() {
        // Tips mode always has four pages, one per TIPS entry.
        return items == null ? TIPS.length : super.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (items != null) return super.instantiateItem(container, position);
        View page = LayoutInflater.from(context).inflate(R.layout.page_popbang, container, false);
        page.findViewById(R.id.imageview_popbang).setVisibility(View.GONE);
        ((TextView) page.findViewById(R.id.textview_popbang)).setText(TIPS[position]);
        container.addView(page);
        return page;
    }
}

package w2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.velnetix.potenzadrive.obd.R;

import java.util.List;

import ui.DrivingModeItem;
import ui.ExhaustPositionItem;

/**
 * Pages of the vehicle screen's popups: without items the four tips pages, else the pop-bang
 * options, kind 0 DrivingModeItems (name in the mode's colour), kind 1 ExhaustPositionItems.
 */
public final class OptionPagerAdapter extends PagerAdapter {
    public static final int[] TIPS = {R.string.vehicleactivity_tip_engine, R.string.vehicleactivity_tip_rpm,
            R.string.vehicleactivity_tip_popbang, R.string.vehicleactivity_tip_volume};

    public final Context context;
    public final List items;
    public final int kind;

    public OptionPagerAdapter(Context context) {
        this(context, null, -1);
    }

    public OptionPagerAdapter(Context context, List items, int kind) {
        this.context = context;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return items == null ? TIPS.length : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.page_my_car_option, container, false);
        ImageView image = page.findViewById(R.id.imageview_option);
        TextView name = page.findViewById(R.id.textview_option);
        if (items == null) {
            image.setVisibility(View.GONE);
            name.setText(TIPS[position]);
        } else if (kind == 0) {
            DrivingModeItem item = (DrivingModeItem) items.get(position);
            image.setImageResource(item.image);
            name.setText(item.name);
            name.setTextColor(ContextCompat.getColor(context, item.color));
        } else {
            ExhaustPositionItem item = (ExhaustPositionItem) items.get(position);
            image.setImageResource(item.image);
            name.setText(item.name);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

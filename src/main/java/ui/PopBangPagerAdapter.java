/*
 * Supplies a ViewPager's pages from an untyped list whose element type is chosen by kind. Each
 * page inflates the same layout, fills its image and name from the item at that position, and is
 * added to the container. The page view itself is returned as the key, which isViewFromObject and
 * destroyItem rely on. The list must hold only the type that kind selects, or the cast throws
 * ClassCastException.
 */
package ui;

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

/**
 * The pop-bang pages: kind 0 shows DrivingModeItems (name in the mode's colour), kind 1
 * ExhaustPositionItems.
 */
public class PopBangPagerAdapter extends PagerAdapter {
    public final Context context;
    public final List items;
    public final int kind;

    public PopBangPagerAdapter(Context context, List items, int kind) {
        this.context = context;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page view, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.page_popbang, container, false);
        ImageView image = page.findViewById(R.id.imageview_popbang);
        TextView name = page.findViewById(R.id.textview_popbang);
        if (kind == 0) {
            DrivingModeItem item = (DrivingModeItem) items.get(position);
            image.setImageResource(item.image);
            name.setText(item.name);
            // item.color is a colour resource id resolved through ContextCompat, not a packed
            // colour value.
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
        // Removing the key view undoes the addView made in instantiateItem.
        container.removeView((View) object);
    }
}

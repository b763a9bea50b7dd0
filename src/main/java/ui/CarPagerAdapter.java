/*
 * Feeds the garage ViewPager one inflated page per car, in list order. Each page view is itself
 * the key object returned to the pager, which is why isViewFromObject compares identity and
 * destroyItem removes the object as a view. The new badge is one flag for the whole adapter, so it
 * shows on every page or on none.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.velnetix.potenzadrive.GarageActivity;
import com.velnetix.potenzadrive.obd.R;

import java.util.List;

/**
 * The garage's pages: one per car, with its picture, flag, engine figures and the "new" badge.
 */
public final class CarPagerAdapter extends PagerAdapter {
    public final GarageActivity activity;
    public final Context context;
    public final List cars;
    public final boolean showNew;

    public CarPagerAdapter(GarageActivity activity, Context context, List cars, boolean showNew) {
        this.activity = activity;
        this.context = context;
        this.cars = cars;
        this.showNew = showNew;
    }

    @Override
    public int getCount() {
        // The size is read on each call, so the list must not change without notifyDataSetChanged.
        return cars.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CarModel car = (CarModel) cars.get(position);
        // attachToRoot is false so the page gets the container's layout params, and it is added
        // explicitly below.
        View page = LayoutInflater.from(context).inflate(R.layout.page_car, container, false);
        ((ImageView) page.findViewById(R.id.imageview_car)).setImageResource(car.image);
        ImageView flag = page.findViewById(R.id.imageview_car_flag);
        if (car.flag != null) {
            flag.setImageResource(car.flag);
        } else {
            // GONE, not INVISIBLE, so the missing flag takes no space on placeholder pages.
            flag.setVisibility(View.GONE);
        }
        ((TextView) page.findViewById(R.id.textview_car_engine)).setText(car.engine);
        ((TextView) page.findViewById(R.id.textview_car_displacement)).setText(car.displacement);
        ((TextView) page.findViewById(R.id.textview_car_power)).setText(car.power);
        ((TextView) page.findViewById(R.id.textview_car_torque)).setText(car.torque);
        page.findViewById(R.id.textview_car_new).setVisibility(showNew ? View.VISIBLE : View.GONE);
        // The adapter must add the page itself; the pager only keeps the returned key.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

/*
 * Supplies ViewPager pages, one per CoverModel, each showing its cover or a placeholder. For
 * DEV_TYPES.TYPE_3 the page at position 1 uses the main layout and the rest use a smaller layout
 * labelled previous at 0 or next otherwise; every other type uses the main layout throughout.
 * Tapping a page that is not current scrolls the pager to it, so viewPager must be set before any
 * click.
 */
package nl.dorsatix.wradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class CoverAdapter extends PagerAdapter {
    private List<CoverModel> models;
    private Context context;
    private MainActivity.DEV_TYPES type;
    public ViewPager viewPager;

    public CoverAdapter(List<CoverModel> models, Context context, MainActivity.DEV_TYPES type) {
        this.models = models;
        this.context = context;
        this.type = type;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.cover_item_main, container, false);

        // The main view inflated above is replaced here, so TYPE_3 inflates the main layout twice
        // for position 1.
        if(type == MainActivity.DEV_TYPES.TYPE_3) {
            if (position == 1) {
                view = layoutInflater.inflate(R.layout.cover_item_main, container, false);
            } else {
                view = layoutInflater.inflate(R.layout.cover_item_sub, container, false);

                TextView t = view.findViewById(R.id.cover_textView);

                t.setText(position == 0 ? R.string.cover_previous : R.string.cover_next);
            }
        }

        ImageView coverImageView = view.findViewById(R.id.cover_imageView);
        Bitmap bitmap = models.get(position).getImage();

        if (bitmap != null) {
            coverImageView.setImageBitmap(bitmap);
        } else {
            coverImageView.setImageResource(R.drawable.cover_placeholder);
        }

        view.setOnClickListener(view1 -> {
            if(viewPager.getCurrentItem() != position) {
                viewPager.setCurrentItem(position);
            }
        });

        // The returned view is the key that isViewFromObject compares and destroyItem removes.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and re-create all pages.
        return POSITION_NONE;
    }
}

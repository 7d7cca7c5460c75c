/*
 * Binds one banner per row. The constructor gives CellDefiner a layout and a binder that takes
 * each item's banner through bannerOf. The tap listener is set or cleared on every bind, so a view
 * bound again for a banner without a URL loses any earlier listener.
 */
package org.valrivik.plugin.communication.android.ui;

import android.view.View;
import android.widget.TextView;

import com.annimon.stream.function.Function;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.thrift.CommTappableText;

/**
 * A banner row above the messages. A tap opens the banner's URL, if it has one.
 */
public class CommBannerCellDefiner<T> extends CellDefiner<T> {

    public CommBannerCellDefiner(ValriVikFragment fragment, Function<T, CommTappableText> bannerOf) {
        super(Baker.of(R.layout.communication_banner_cell), (T item, View cell) -> {
            CommTappableText banner = bannerOf.apply(item);
            ((TextView) cell.findViewById(R.id.communication_banner_text)).setText(banner.text);
            if (banner.url == null) {
                // setOnClickListener(null) does not make a view unclickable, hence the separate
                // setClickable(false).
                cell.setOnClickListener(null);
                cell.setClickable(false);
            } else {
                cell.setOnClickListener(v -> {
                    // The tracking label is the banner's URL itself, recorded before the URL
                    // opens.
                    fragment.trackEvent("OpenBanner", banner.url);
                    fragment.safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(banner.url));
                });
            }
        });
    }
}

package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.valrivik.plugin.camipro.thrift.CamiproTransaction;
import org.valrivik.plugin.dashboard.thrift.DashboardBanner;
import org.valrivik.plugin.dashboard.thrift.DashboardBannerPurpose;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetItem;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetTemplate;

/**
 * Stands in for the backend's dashboard service (plugin id {@code dashboard}), with its state read
 * from data/dashboard.json:
 * <ul>
 * <li>{@code getConfig}: for a signed-in user (401 otherwise), the plugins it serves (with their
 *   URLs and widget templates), the banners, and the emergency and search links and the
 *   institution logo id;</li>
 * <li>{@code getWidgetData}: the items of a widget template (401 without a session for the ones
 *   that need one); an unknown template has no items;</li>
 * <li>{@code getPluginUrl}: the URL that opens an intercepting plugin; for {@code AppLink}, the
 *   app URL of a known web link, else the link itself;</li>
 * <li>raw {@code GET raw-dashboard?action=get_plugin_icon|get_institution_logo|get_widget_thumbnail}:
 *   a small PNG that it draws (404 for an unknown plugin or logo).</li>
 * </ul>
 * A widget whose data file entry names {@code "source": "camipro"} shows the signed-in user's
 * balance and latest transactions as the camipro service has them now (so a recharge shows on the
 * next load). The other widgets (messages, events, transport) show the data file's items: those
 * services keep their state to themselves.
 */
public class DashboardService implements Backend.Service, Backend.RawHandler {

    /** The data file, and the state. */
    static final class State {
        List<Plugin> plugins = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
        String emergencyUrl;
        String searchUrl;
        String institutionLogoId;
        Map<String, String> appLinks;
        Map<String, Widget> widgets;
    }

    static final class Plugin {
        String pluginId;
        String localizedName;
        String uri;
        Boolean interceptUriRedirect;
        String badge;
        List<Template> widgets;
        String defaultWidgetId;
        /** What getPluginUrl gives for an intercepting plugin */
        String pluginUrl;
    }

    static final class Template {
        String id;
        String type;
        String variant;
        String name;
    }

    static final class Banner {
        String id;
        String title;
        String text;
        String url;
        String purpose;
    }

    static final class Widget {
        /** "camipro": the items come from the camipro service */
        String source;
        boolean requiresLogin;
        String noDataText;
        String settingsUrl;
        List<Item> items = new ArrayList<>();
    }

    static final class Item {
        String title;
        String subtitle;
        Long timestamp;
        String onTapUrl;
        String thumbnailId;
        Double amount;
        Integer color;
        Integer darkModeColor;
    }

    private final AuthenticationService authentication;
    private final CamiproService camipro;
    /** The state, as the data file gives it; the tests read and change it. */
    public final State state;

    public DashboardService(AuthenticationService authentication, CamiproService camipro) throws IOException {
        this.authentication = authentication;
        this.camipro = camipro;
        this.state = new Gson().fromJson(Backend.data("dashboard.json"), State.class);
    }

    /** Empties a widget's items, as when its source has nothing to show (for the tests). */
    public synchronized void clearItems(String widgetId) {
        state.widgets.get(widgetId).items.clear();
    }

    @Override
    public synchronized Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        switch (method) {
            case "getConfig":
                // no args: the args struct holds only its STOP
                Backend.readRequest(args, DashboardWidgetRequest.ADAPTER);
                authentication.requireSession(call);
                return config();
            case "getWidgetData":
                return widgetData(Backend.readRequest(args, DashboardWidgetRequest.ADAPTER), call);
            case "getPluginUrl":
                return pluginUrl(Backend.readRequest(args, DashboardPluginUrlRequest.ADAPTER));
            default:
                throw new Backend.HttpStatus(404);
        }
    }

    private DashboardConfigResponse config() {
        List<DashboardPluginData> plugins = new ArrayList<>();
        for (Plugin p : state.plugins) {
            List<DashboardWidgetTemplate> templates = null;
            if (p.widgets != null) {
                templates = new ArrayList<>();
                for (Template t : p.widgets) {
                    templates.add(new DashboardWidgetTemplate.Builder().id(t.id).type(t.type).variant(t.variant).name(t.name).build());
                }
            }
            plugins.add(new DashboardPluginData.Builder()
                    .pluginId(p.pluginId)
                    .localizedName(p.localizedName)
                    .uri(p.uri)
                    .interceptUriRedirect(p.interceptUriRedirect)
                    .badge(p.badge)
                    .widgets(templates)
                    .defaultWidgetId(p.defaultWidgetId)
                    .build());
        }
        List<DashboardBanner> banners = new ArrayList<>();
        for (Banner b : state.banners) {
            banners.add(new DashboardBanner.Builder()
                    .id(b.id)
                    .title(b.title)
                    .text(b.text)
                    .url(b.url)
                    .purpose(b.purpose == null ? null : DashboardBannerPurpose.valueOf(b.purpose))
                    .build());
        }
        return new DashboardConfigResponse.Builder()
                .plugins(plugins)
                .banners(banners)
                .emergencyUrl(state.emergencyUrl)
                .searchUrl(state.searchUrl)
                .institutionLogoId(state.institutionLogoId)
                .build();
    }

    private DashboardWidgetResponse widgetData(DashboardWidgetRequest request, Backend.Call call) {
        Widget widget = state.widgets.get(request.widgetId);
        if (widget == null) {
            return new DashboardWidgetResponse.Builder().items(new ArrayList<>()).noDataText("No data").build();
        }
        String user = widget.requiresLogin ? authentication.requireSession(call) : null;
        List<DashboardWidgetItem> items = new ArrayList<>();
        if ("camipro".equals(widget.source) && user != null) {
            items.add(new DashboardWidgetItem.Builder().title("Balance").amount(camipro.balance(user)).build());
            for (CamiproTransaction t : camipro.latestTransactions(user, 3)) {
                items.add(new DashboardWidgetItem.Builder().title(t.title).subtitle(t.subtitle).amount(t.amount).onTapUrl(t.detailsUrl).build());
            }
        }
        for (Item i : "camipro".equals(widget.source) ? new ArrayList<Item>() : widget.items) {
            items.add(new DashboardWidgetItem.Builder()
                    .title(i.title)
                    .subtitle(i.subtitle)
                    .timestamp(i.timestamp)
                    .onTapUrl(i.onTapUrl)
                    .thumbnailId(i.thumbnailId)
                    .amount(i.amount)
                    .color(i.color)
                    .darkModeColor(i.darkModeColor)
                    .build());
        }
        return new DashboardWidgetResponse.Builder()
                .items(items)
                .noDataText(widget.noDataText)
                .settingsUrl(widget.settingsUrl)
                .build();
    }

    private DashboardPluginUrlResponse pluginUrl(DashboardPluginUrlRequest request) {
        String url = request.redirectUrl;
        if ("AppLink".equals(request.pluginId)) {
            if (state.appLinks != null && state.appLinks.containsKey(request.redirectUrl)) {
                url = state.appLinks.get(request.redirectUrl);
            }
        } else {
            for (Plugin p : state.plugins) {
                if (p.pluginId.equals(request.pluginId)) {
                    url = p.pluginUrl != null ? p.pluginUrl : p.uri;
                }
            }
        }
        if (url == null) {
            throw new Backend.HttpStatus(404);
        }
        return new DashboardPluginUrlResponse.Builder().pluginUrl(url).build();
    }

    /** The images: a plain square whose colour comes from the requested id. */
    @Override
    public void handle(Backend.Call call) throws IOException {
        String action = call.query("action");
        String id;
        if ("get_plugin_icon".equals(action)) {
            id = call.query("plugin_id");
            boolean known = false;
            for (Plugin p : state.plugins) {
                known |= p.pluginId.equals(id);
            }
            if (!known) {
                id = null;
            }
        } else if ("get_institution_logo".equals(action)) {
            id = call.query("id");
            if (id != null && !id.equals(state.institutionLogoId)) {
                id = null;
            }
        } else if ("get_widget_thumbnail".equals(action)) {
            id = call.query("widget_id") + "/" + call.query("thumbnail_id");
        } else {
            id = null;
        }
        if (id == null) {
            call.reply(404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF000000 | (id.hashCode() & 0xFFFFFF), true));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        call.reply(200, "image/png", png.toByteArray());
    }
}

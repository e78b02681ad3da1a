package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page: opens url in AbsActivity; started once Creator gives the page class, navigation and
 * url
 */
public class HtmlFragment extends Fragment {

    public static final String EXTRA_FRAGMENT = "thee_ope_html_fragment";
    public static final String EXTRA_NAVIGATION = "thee_ope_html_navigation";
    public static final String EXTRA_URL = "thee_ope_html_url";

    public WebView webView;

    public static Creator Creator() {
        return new Creator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    /**
     * The page loads once the view is made, so what a subclass adds to webView is there for it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.loadUrl(getArguments().getString(EXTRA_URL));
    }

    public static class Creator {
        public Class<?> clazz;
        public int navigation;
        public String url;

        public Creator clazz(Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        /**
         * {@link AbsActivity#NAVIGATION_FULL_SCREEN} hides the system bars; 0 keeps them.
         */
        public Creator navigation(int navigation) {
            this.navigation = navigation;
            return this;
        }

        public Creator url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Starts activityClass (an AbsActivity), which shows an instance of clazz with these
         * settings as its arguments.
         */
        public void start(Activity activity, Class<?> activityClass) {
            activity.startActivity(new Intent(activity, activityClass)
                    .putExtra(EXTRA_FRAGMENT, clazz.getName())
                    .putExtra(EXTRA_NAVIGATION, navigation)
                    .putExtra(EXTRA_URL, url));
        }
    }
}

/*
 * Dialog that shows a web page whose address is the url field of a JSON string given to
 * newInstance. The JSON is kept in the arguments bundle, so it is still there when the fragment is
 * recreated.
 */
package com.pritalio.libclass.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.pritalio.x5web.utils.X5WebView;

/**
 * 咨询窗口（3502）：在网页里打开网页给的 url
 */
public class WebViewDialogFragment extends DialogFragment {
    private static final String ARG_FILL = "fill";

    public static WebViewDialogFragment newInstance(String fill) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILL, fill);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        X5WebView webView = new X5WebView(getActivity(), null);
        // 链接在窗口内打开
        webView.setWebViewClient(new WebViewClient());
        // Parsed each time the view is created; JSON that is not an object makes parseObject
        // throw.
        webView.loadUrl(JSON.parseObject(getArguments().getString(ARG_FILL)).getString("url"));
        return webView;
    }
}

/*
 * Base for screens that show one authenticated web page: subclasses supply the layout, which must
 * contain views with the ids Webview and progress, and the URL. After the activity is created the
 * WebView gets JavaScript enabled and its cache cleared, then the page load with authentication
 * headers from Functional is handed to its executeRestOperation. The WebView stays hidden behind
 * the progress bar until a page finishes with no redirect in between, which is tracked by the
 * loadingFinished and redirect flags shared by the WebViewClient callbacks.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.rest.Functional;

public abstract class AbstractWebViewFragment extends Fragment
{
    private final String LOG_TAG = "AbstractWebViewFragment";
 
    private WebView webview;
    private ProgressBar progress;

    /**
     * True when no load is in progress; the callbacks set it false when a load starts and true
     * only on a finish that was not a redirect.
     */
    private boolean loadingFinished = true;
    /**
     * Set when a new URL is requested while the previous load is still running, so that the
     * earlier load's finish does not reveal the page.
     */
    private boolean redirect = false;

    protected abstract int getFragmentLayout();

    protected abstract String getUrl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(getFragmentLayout(), container, false);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onActivityCreated (Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view!=null)
        {
            webview = (WebView ) getView().findViewById(R.id.Webview);
            progress = (ProgressBar) getView().findViewById(R.id.progress);
        }

        final WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);
        webview.clearCache(true); 

        final Functional restService = Functional.Instance(getActivity());
        restService.executeRestOperation(new Runnable()
        {
            @Override
            public void run() 
            {
                try
                {
                    webview.loadUrl(getUrl(),restService.populateAuthHeaders());
                }
                catch (Exception ex)
                {
                    SmartDebugUtils.logError(LOG_TAG, "Error loading page at address "+getUrl()+": "+ex.getMessage(), ex);
                }
            }

        });

        // Hidden until onPageFinished decides the final page has loaded.
        webview.setVisibility(View.INVISIBLE);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient() 
        {
            @Override           
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) 
            {  
                // Example: page A redirects to B before A finishes, so redirect becomes true and B
                // is loaded; A's finish then only clears redirect, and B's finish sets
                // loadingFinished and shows the page.
                if (!loadingFinished) 
                {
                    redirect = true;
                }

                loadingFinished = false;

                webview.loadUrl(urlNewString);  

                // Returning true tells the WebView the URL was handled here, which keeps
                // navigation inside this view.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) 
            {
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) 
            {
                if (!redirect)
                {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect)
                {
                    progress.setVisibility(View.INVISIBLE);
                    webview.setVisibility(View.VISIBLE);
                }
                else
                {
                    redirect = false;
                }
            }
        });
    }

    @Override
    public void onDestroyView() 
    {
        super.onDestroyView();
    }
}

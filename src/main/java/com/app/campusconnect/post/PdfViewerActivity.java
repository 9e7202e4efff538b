/*
 * Downloads the PDF named by the pdf_url extra and shows its pages in a vertical list. onCreate
 * starts an OkHttp call; its callback runs off the main thread, writes the body to viewer.pdf in
 * the cache, and then switches to the main thread to open a PdfRenderer on that file and attach
 * PageAdapter. The renderer is shared with the adapter's openPage calls and closed in onDestroy.
 * Download or open failures show a toast and close the screen.
 */
package com.app.campusconnect.post;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.NetworkClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows every page of the PDF at the extra pdf_url, one under another. The file is downloaded to
 * the cache first, because PdfRenderer needs a seekable file; each page is drawn when its row binds.
 */
public class PdfViewerActivity extends AppCompatActivity {

    private RecyclerView rvPdfPages;
    /**
     * Assigned only on openPdf's success path, on the main thread; PageAdapter is attached only
     * after it is set.
     */
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        rvPdfPages = findViewById(R.id.rvPdfPages);
        rvPdfPages.setLayoutManager(new LinearLayoutManager(this));

        Request request = new Request.Builder().url(getIntent().getStringExtra("pdf_url")).build();
        NetworkClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> showError());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A fixed cache name, so each opened PDF overwrites the previous one instead of
                // adding another file.
                File file = new File(getCacheDir(), "viewer.pdf");
                // The response and the output stream are both closed whether the write succeeds or
                // throws.
                try (Response r = response; FileOutputStream out = new FileOutputStream(file)) {
                    // A non-2xx status becomes an IOException, so it takes the same error path as
                    // a failed write.
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    out.write(r.body().bytes());
                } catch (IOException e) {
                    runOnUiThread(() -> showError());
                    return;
                }
                // Runs only after the try block has closed the stream, so the file is complete
                // when the renderer opens it.
                runOnUiThread(() -> openPdf(file));
            }
        });
    }

    private void openPdf(File file) {
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            showError();
            return;
        }
        rvPdfPages.setAdapter(new PageAdapter());
    }

    private void showError() {
        Toast.makeText(this, "Could not open the PDF", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if the download or the open failed, because renderer is assigned only on
        // success.
        if (renderer != null) renderer.close();
    }

    /** One row per page, rendered to the screen width on a white background. */
    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pdf_page, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // try-with-resources closes the page after drawing, since PdfRenderer allows only one
            // page to be open at a time.
            try (PdfRenderer.Page page = renderer.openPage(position)) {
                int width = getResources().getDisplayMetrics().widthPixels;
                // The height keeps the page's aspect ratio at screen width. For example, a 612×792
                // page on a 1080-pixel-wide screen gives 1080 × 792 / 612 = 1397 after integer
                // division.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // The white fill keeps page areas with no drawn background from staying
                // transparent in the bitmap.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ((ImageView) holder.itemView.findViewById(R.id.ivPage)).setImageBitmap(bitmap);
            }
        }

        @Override
        public int getItemCount() {
            return renderer.getPageCount();
        }
    }
}

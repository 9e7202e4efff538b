/*
 * Renders a mixed exam feed in a RecyclerView. Each entry is a section title String, a List of
 * alternative questions, or an ExamContent whose type string picks a holder. getItemViewType maps
 * each entry to a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * casts the entry and passes it to that holder's bind. Holders write interaction state straight
 * into the shared ExamContent objects (isAttempted, isExpanded, isPlaying, selectedOptionIndex),
 * rebind through the notify calls, and report to the OnExamInteractionListener. Progress and
 * option callbacks fire only while isAttempted is still false, so each item reports its first
 * interaction once.
 */
package com.app.campusconnect.exam.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.exam.model.ExamContent;
import com.app.campusconnect.post.ImageViewerActivity;
import com.app.campusconnect.post.PdfViewerActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter over a heterogeneous List<Object>, so the row kind is decided by the runtime class of
 * each entry and, for ExamContent, by its type string rather than by separate lists.
 */
public class ExamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ExamAdapter";
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the two
     * switches must stay in step, since onBindViewHolder casts each entry based on the holder
     * class created for its type.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MCQ = 1;
    private static final int TYPE_THEORY = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_NOTE = 4;
    private static final int TYPE_CASE = 5;
    private static final int TYPE_OR_GROUP = 6;
    private static final int TYPE_PDF = 7;
    private static final int TYPE_IMAGE = 8;

    /**
     * Callbacks raised by the holders. Every onProgressTriggered call in this adapter passes null
     * as selectedAnswer, and each is made only after the holder has already set
     * content.isAttempted to true.
     */
    public interface OnExamInteractionListener {
        void onProgressTriggered(ExamContent content, String selectedAnswer);
        void onCaseSubmitted(ExamContent content, String solution);
        void onProgressChanged();
        void onOptionSelected(ExamContent content, int optionIndex);
    }

    /**
     * Starts empty so getItemCount is 0 before setItems is called.
     */
    private List<Object> items = new ArrayList<>();
    private OnExamInteractionListener listener;
    /**
     * Used only to parse an MCQ correctAnswer that arrives as a JSON array string.
     */
    private final Gson gson = new Gson();
    /**
     * The video item whose isPlaying flag was last set by a click; a click on another video clears
     * this item's flag first, so the click path leaves at most one video flagged as playing.
     */
    private ExamContent currentlyPlaying = null;

    public ExamAdapter(OnExamInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes to that list
     * appear only after another notify call; the full refresh rebinds every visible row.
     */
    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof String) return TYPE_HEADER;
        if (item instanceof List) return TYPE_OR_GROUP;
        if (item instanceof ExamContent) {
            ExamContent content = (ExamContent) item;
            switch (content.type) {
                case "mcq": return TYPE_MCQ;
                // Both plain questions and code questions share the theory layout with a
                // reveal-answer button.
                case "question":
                case "code": return TYPE_THEORY;
                case "case": return TYPE_CASE;
                // Notes and revision items share one layout; NoteViewHolder also uses the type to
                // decide whether binding alone counts as progress.
                case "note":
                case "revision": return TYPE_NOTE;
                case "video": return TYPE_VIDEO;
                case "pdf": return TYPE_PDF;
                case "image": return TYPE_IMAGE;
                default: return TYPE_NOTE;
            }
        }
        // Any other object class is shown with the note layout, and NoteViewHolder then casts it
        // to ExamContent, so entries must be String, List or ExamContent.
        return TYPE_NOTE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every holder inflates its layout with attachToRoot false, leaving attachment to
        // RecyclerView.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.item_exam_section_header, parent, false));
            case TYPE_MCQ:
                return new MCQViewHolder(inflater.inflate(R.layout.item_exam_mcq, parent, false));
            case TYPE_THEORY:
                return new TheoryViewHolder(inflater.inflate(R.layout.item_exam_theory_question, parent, false));
            case TYPE_VIDEO:
                return new VideoViewHolder(inflater.inflate(R.layout.item_exam_video, parent, false));
            case TYPE_NOTE:
                return new NoteViewHolder(inflater.inflate(R.layout.item_exam_note, parent, false));
            case TYPE_CASE:
                return new CaseViewHolder(inflater.inflate(R.layout.item_exam_case, parent, false));
            case TYPE_OR_GROUP:
                return new OrGroupViewHolder(inflater.inflate(R.layout.item_exam_or_group, parent, false));
            case TYPE_PDF:
                return new PdfViewHolder(inflater.inflate(R.layout.item_exam_pdf, parent, false));
            case TYPE_IMAGE:
                return new ImageViewHolder(inflater.inflate(R.layout.item_exam_image, parent, false));
            default:
                return new NoteViewHolder(inflater.inflate(R.layout.item_exam_note, parent, false));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((String) item);
        } else if (holder instanceof MCQViewHolder) {
            ((MCQViewHolder) holder).bind((ExamContent) item);
        } else if (holder instanceof TheoryViewHolder) {
            ((TheoryViewHolder) holder).bind((ExamContent) item);
        } else if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind((ExamContent) item);
        } else if (holder instanceof NoteViewHolder) {
            ((NoteViewHolder) holder).bind((ExamContent) item);
        } else if (holder instanceof CaseViewHolder) {
            ((CaseViewHolder) holder).bind((ExamContent) item);
        } else if (holder instanceof OrGroupViewHolder) {
            ((OrGroupViewHolder) holder).bind((List<ExamContent>) item);
        } else if (holder instanceof PdfViewHolder) {
            ((PdfViewHolder) holder).bind((ExamContent) item);
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind((ExamContent) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // --- ViewHolders ---

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Single title view filled from the String entry.
         */
        TextView tvSectionTitle;
        HeaderViewHolder(View v) {
            super(v);
            tvSectionTitle = v.findViewById(R.id.tvSectionTitle);
        }
        void bind(String title) { tvSectionTitle.setText(title); }
    }

    /**
     * Multiple-choice row: options are inflated afresh on each bind, and once attempted the
     * correct option and any wrong selection are coloured.
     */
    class MCQViewHolder extends RecyclerView.ViewHolder {
        TextView tvQuestion, tvExplanation;
        LinearLayout optionsContainer;
        LinearLayout explanationContainer;

        MCQViewHolder(View v) {
            super(v);
            tvQuestion = v.findViewById(R.id.tvQuestion);
            tvExplanation = v.findViewById(R.id.tvExplanation);
            optionsContainer = v.findViewById(R.id.optionsContainer);
            explanationContainer = v.findViewById(R.id.explanationContainer);
        }

        /**
         * Clears the option views first so a recycled holder does not keep options from the item
         * it showed before.
         */
        void bind(ExamContent content) {
            tvQuestion.setText(content.title != null ? content.title : content.content);
            optionsContainer.removeAllViews();
            
            if (content.options != null) {
                for (int i = 0; i < content.options.size(); i++) {
                    View optionView = LayoutInflater.from(itemView.getContext())
                            .inflate(R.layout.item_exam_mcq_option, optionsContainer, false);
                    
                    TextView tvOption = optionView.findViewById(R.id.tvOptionText);
                    ImageView ivStatus = optionView.findViewById(R.id.ivOptionStatus);
                    
                    // An option is either a bare string, whose code becomes its index, or a map
                    // whose text comes from "text", then "option_text", then the whole map, and
                    // whose code comes from "option" or else the index.
                    Object optionObj = content.options.get(i);
                    String optionText = "";
                    String optionCode = "";

                    if (optionObj instanceof String) {
                        optionText = (String) optionObj;
                        optionCode = String.valueOf(i);
                    } else if (optionObj instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) optionObj;
                        if (map.containsKey("text")) optionText = String.valueOf(map.get("text"));
                        else if (map.containsKey("option_text")) optionText = String.valueOf(map.get("option_text"));
                        else optionText = map.toString();
                        if (map.containsKey("option")) optionCode = String.valueOf(map.get("option"));
                        else optionCode = String.valueOf(i);
                    }

                    tvOption.setText(optionText);

                    // Copied to a local so the click lambda captures this loop iteration's index.
                    int index = i;
                    boolean isSelected = content.selectedOptionIndex != null && content.selectedOptionIndex == index;

                    // Correctness is derived by comparing this option's code with correctAnswer,
                    // which may be a list, a JSON array string, or a single value.
                    boolean isCorrectOption = false;
                    if (content.correctAnswer != null) {
                        Object ca = content.correctAnswer;
                        // A string starting with "[" is parsed as a JSON list of maps; if parsing
                        // throws, ca stays the original string and is compared as a single value
                        // below.
                        if (ca instanceof String && ((String) ca).startsWith("[")) {
                            try {
                                ca = gson.fromJson((String) ca, new TypeToken<List<Map<String, Object>>>(){}.getType());
                            } catch (Exception ignored) {}
                        }

                        // List form: an element that is a map matches through its "option" entry,
                        // any other element through its string value, ignoring case; for example
                        // correctAnswer [{"option":"b"}] marks the option whose code is "B".
                        if (ca instanceof List) {
                            List<?> caList = (List<?>) ca;
                            for (Object o : caList) {
                                if (o instanceof Map) {
                                    Map<?, ?> m = (Map<?, ?>) o;
                                    if (optionCode.equalsIgnoreCase(String.valueOf(m.get("option")))) {
                                        isCorrectOption = true; break;
                                    }
                                } else {
                                    if (optionCode.equalsIgnoreCase(String.valueOf(o))) {
                                        isCorrectOption = true; break;
                                    }
                                }
                            }
                        } else {
                            // Single-value form matches either the option code ignoring case or
                            // the zero-based index; for example an option coded "C" at index 2 is
                            // correct for correctAnswer "C", "c" or "2".
                            String caStr = ca.toString();
                            isCorrectOption = optionCode.equalsIgnoreCase(caStr) || String.valueOf(index).equals(caStr);
                        }
                    }

                    // After an attempt the options are locked and the correct option is shown
                    // green whether or not it was chosen; a wrong selection is shown red and all
                    // others stay neutral.
                    if (content.isAttempted) {
                        optionView.setEnabled(false);
                        optionView.setOnClickListener(null);

                        // Checked before isSelected, so a correct selection shows as correct
                        // rather than wrong.
                        if (isCorrectOption) {
                            optionView.setBackgroundResource(R.drawable.bg_option_correct);
                            ivStatus.setImageResource(R.drawable.ic_check_circle);
                            ivStatus.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.exam_correct));
                            tvOption.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.exam_correct));
                        } else if (isSelected) {
                            optionView.setBackgroundResource(R.drawable.bg_option_wrong);
                            ivStatus.setImageResource(R.drawable.ic_cancel);
                            ivStatus.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.exam_wrong));
                            tvOption.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.exam_wrong));
                        } else {
                            optionView.setBackgroundResource(R.drawable.bg_option_default);
                            ivStatus.setImageResource(R.drawable.ic_circle_outline);
                            ivStatus.setColorFilter(Color.parseColor("#CBD5E1"));
                            tvOption.setTextColor(Color.parseColor("#334155"));
                        }
                    } else {
                        // Unattempted options all use the neutral look; the same look is set
                        // explicitly because a recycled option view could otherwise keep colours
                        // from a prior state.
                        optionView.setBackgroundResource(R.drawable.bg_option_default);
                        ivStatus.setImageResource(R.drawable.ic_circle_outline);
                        ivStatus.setColorFilter(Color.parseColor("#CBD5E1"));
                        tvOption.setTextColor(Color.parseColor("#334155"));

                        // The click is ignored when no listener is set or the item was already
                        // attempted, so one MCQ accepts a single answer.
                        optionView.setOnClickListener(v -> {
                            if (listener != null && !content.isAttempted) {
                                Log.d(TAG, "MCQ Option selected: " + index + " for content: " + content.id);
                                content.selectedOptionIndex = index;
                                // Set before the rebind so that bind redraws the options in their
                                // locked, coloured state.
                                content.isAttempted = true; // Mark as attempted immediately
                                // getAdapterPosition gives the row's position at click time, which
                                // may differ from the position used when this listener was
                                // attached.
                                notifyItemChanged(getAdapterPosition());
                                listener.onOptionSelected(content, index);
                            }
                        });
                    }
                    optionsContainer.addView(optionView);
                }
            }
            // The explanation is shown only once the question has been attempted.
            explanationContainer.setVisibility(content.isAttempted ? View.VISIBLE : View.GONE);
            tvExplanation.setText(content.explanation);
        }
    }

    /**
     * Theory question row whose detailed answer is hidden until the button toggles it.
     */
    class TheoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvQuestion, tvAnswer, tvQuestionNumber, tvMarks;
        MaterialButton btnShowAnswer;
        LinearLayout answerContainer;

        TheoryViewHolder(View v) {
            super(v);
            tvQuestion = v.findViewById(R.id.tvQuestion);
            tvAnswer = v.findViewById(R.id.tvAnswer);
            tvQuestionNumber = v.findViewById(R.id.tvQuestionNumber);
            tvMarks = v.findViewById(R.id.tvMarks);
            btnShowAnswer = v.findViewById(R.id.btnShowAnswer);
            answerContainer = v.findViewById(R.id.answerContainer);
        }

        void bind(ExamContent content) {
            // A question number of zero or below is treated as absent and hides the label.
            if (content.questionNumber != null && content.questionNumber > 0) {
                tvQuestionNumber.setVisibility(View.VISIBLE);
                tvQuestionNumber.setText("Q" + content.questionNumber + ".");
            } else {
                tvQuestionNumber.setVisibility(View.GONE);
            }

            if (content.marks != null) {
                tvMarks.setVisibility(View.VISIBLE);
                // For example marks 5 gives "5 MARKS".
                tvMarks.setText(content.marks + " MARKS");
            } else {
                tvMarks.setVisibility(View.GONE);
            }

            tvQuestion.setText(content.title != null ? content.title : content.content);
            // The shown answer falls back from expectedAnswer to explanation to a fixed message,
            // treating null and whitespace-only text alike as missing.
            String displayAnswer = content.expectedAnswer;
            if (displayAnswer == null || displayAnswer.trim().isEmpty()) {
                displayAnswer = content.explanation;
            }
            if (displayAnswer == null || displayAnswer.trim().isEmpty()) {
                displayAnswer = "No detailed answer provided. Please refer to course notes.";
            }
            tvAnswer.setText(displayAnswer);

            // Visibility, label and icon are all derived from isExpanded, so toggling the flag and
            // rebinding is enough to switch the whole state.
            answerContainer.setVisibility(content.isExpanded ? View.VISIBLE : View.GONE);
            btnShowAnswer.setText(content.isExpanded ? "Hide Detailed Solution" : "View Detailed Solution");
            btnShowAnswer.setIconResource(content.isExpanded ? R.drawable.ic_arrow_drop_down : R.drawable.ic_arrow_forward);

            btnShowAnswer.setOnClickListener(v -> {
                // Only the first expand counts as an attempt; collapsing does not undo isAttempted
                // and later expands report nothing.
                boolean wasExpanded = content.isExpanded;
                content.isExpanded = !wasExpanded;
                
                // Toggling to EXPAND triggers attempted state (progress)
                if (!wasExpanded && !content.isAttempted) {
                    Log.d(TAG, "Theory solution viewed for: " + content.id);
                    content.isAttempted = true;
                    if (listener != null) listener.onProgressTriggered(content, null);
                }
                // Rebinds this row so the answer container and button reflect the new isExpanded
                // value.
                notifyItemChanged(getAdapterPosition());
            });
        }
    }

    /**
     * Plays videos in a WebView through an embedded YouTube iframe player.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Thumbnail, overlay and play icon show while idle; the WebView shows while the item's
         * isPlaying flag is set.
         */
        ImageView ivThumbnail, ivPlay;
        View ivPlayContainer;
        TextView tvVideoTitle, tvTopic;
        View videoContainer;
        View vOverlay;
        WebView webView;
        ProgressBar videoProgressBar;

        VideoViewHolder(View v) {
            super(v);
            ivThumbnail = v.findViewById(R.id.ivThumbnail);
            ivPlay = v.findViewById(R.id.ivPlay);
            ivPlayContainer = v.findViewById(R.id.ivPlayContainer);
            tvVideoTitle = v.findViewById(R.id.tvVideoTitle);
            tvTopic = v.findViewById(R.id.tvTopic);
            videoContainer = v.findViewById(R.id.videoContainer);
            vOverlay = v.findViewById(R.id.vOverlay);
            webView = v.findViewById(R.id.webView);
            videoProgressBar = v.findViewById(R.id.videoProgressBar);
        }

        @SuppressLint("SetJavaScriptEnabled")
        void bind(ExamContent content) {
            tvVideoTitle.setText(content.title);
            tvTopic.setText("Tutorial • " + (content.topic != null ? content.topic : "General"));

            // Null when the link is null or the id pattern finds no match.
            String videoId = extractVideoId(content.videoUrl);
            String thumbUrl = content.thumbnailUrl;
            
            // A given thumbnail link is rewritten to the i.ytimg.com host and to the hqdefault
            // size; for example ".../img.youtube.com/vi/X/maxresdefault.jpg" becomes
            // ".../i.ytimg.com/vi/X/hqdefault.jpg". Without a link, one is built from the video
            // id.
            if (thumbUrl != null) {
                if (thumbUrl.contains("img.youtube.com")) {
                    thumbUrl = thumbUrl.replace("img.youtube.com", "i.ytimg.com");
                }
                if (thumbUrl.contains("maxresdefault.jpg")) {
                    thumbUrl = thumbUrl.replace("maxresdefault.jpg", "hqdefault.jpg");
                }
            } else if (videoId != null) {
                thumbUrl = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
            }

            // On load failure Glide falls back to the id's 0.jpg image when an id is known; with
            // no id the error request is null.
            Glide.with(itemView.getContext())
                    .load(thumbUrl)
                    .placeholder(R.drawable.bg_image_placeholder)
                    .error(videoId != null ? 
                            Glide.with(itemView.getContext()).load("https://i.ytimg.com/vi/" + videoId + "/0.jpg") : null)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(ivThumbnail);

            // A playing item hides all thumbnail chrome and shows the WebView in its place.
            if (content.isPlaying) {
                webView.setVisibility(View.VISIBLE);
                vOverlay.setVisibility(View.GONE);
                ivPlay.setVisibility(View.GONE);
                ivPlayContainer.setVisibility(View.GONE);
                ivThumbnail.setVisibility(View.GONE);
                
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                
                // The WebView tag remembers which video it last loaded, so rebinding the same
                // playing item does not restart playback.
                String currentPlayKey = (String) webView.getTag();
                // A link that is not YouTube's has no id; setupWebView then loads the link itself.
                String playKey = videoId != null ? videoId : content.videoUrl;
                // A null play key, meaning neither an id nor a link, leaves the WebView without
                // content.
                if (playKey != null && !playKey.equals(currentPlayKey)) {
                    webView.setTag(playKey);
                    setupWebView(content, videoId);
                }
            } else {
                webView.setVisibility(View.GONE);
                vOverlay.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.VISIBLE);
                ivPlayContainer.setVisibility(View.VISIBLE);
                ivThumbnail.setVisibility(View.VISIBLE);
                
                // Ensure WebView stops loading when not playing
                webView.setTag(null);
                // Loading a blank page stops any video still running in a holder that is no longer
                // playing.
                webView.loadUrl("about:blank");
            }

            // A click marks the first play as progress, moves the single playing flag to this item
            // and rebinds every row, so the previously playing holder drops back to its thumbnail
            // and blank page.
            View.OnClickListener clickListener = v -> {
                if (!content.isAttempted) {
                    Log.d(TAG, "Video played, triggering progress for: " + content.id);
                    content.isAttempted = true;
                    if (listener != null) listener.onProgressTriggered(content, null);
                }
                if (currentlyPlaying != null && currentlyPlaying != content) {
                    currentlyPlaying.isPlaying = false;
                }
                content.isPlaying = true;
                currentlyPlaying = content;
                notifyDataSetChanged();
            };

            // Falls back to the whole row as the click target when the layout has no separate
            // video container.
            if (videoContainer != null) {
                videoContainer.setOnClickListener(clickListener);
            } else {
                itemView.setOnClickListener(clickListener);
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void setupWebView(ExamContent content, String videoId) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Lets the player start without a tap, which the autoplay=1 parameter below relies on.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowFileAccess(true);
            settings.setDatabaseEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Pixel 7 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36");

            webView.setBackgroundColor(Color.BLACK);
            // The progress bar is hidden when a page finishes and otherwise follows load progress,
            // staying visible below 100.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    videoProgressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Returning true for these app and store schemes keeps the WebView from
                    // navigating to them; no activity is started for them here.
                    if (url.startsWith("intent://") || url.startsWith("market://") || 
                        url.startsWith("vnd.youtube") || url.startsWith("youtube://")) {
                        return true;
                    }
                    // Every other link loads inside the WebView itself.
                    return false;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    videoProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            });

            if (videoId != null) {
                // Embed the player from youtube-nocookie in an iframe, passing the embed domain as origin.
                String baseDomain = "https://www.youtube-nocookie.com";
                String embedUrl = baseDomain + "/embed/" + Uri.encode(videoId) + 
                                 "?autoplay=1&rel=0&modestbranding=1&enablejsapi=1&origin=" + baseDomain;
                
                // The page has no margins and a black full-size body so the iframe fills the
                // WebView exactly.
                String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>" +
                        "body,html {margin:0; padding:0; height:100%; width:100%; background-color:black; overflow:hidden;}" +
                        "</style></head><body>" +
                        "<iframe width=\"100%\" height=\"100%\" src=\"" + embedUrl + "\" frameborder=\"0\" " +
                        "allow=\"autoplay; encrypted-media; gyroscope; picture-in-picture\" " +
                        "allowfullscreen></iframe>" +
                        "</body></html>";
                
                // Using the embed domain as the base URL makes the page's own origin equal the
                // origin parameter passed to the player.
                webView.loadDataWithBaseURL(baseDomain, html, "text/html", "utf-8", null);
            } else if (content.videoUrl != null) {
                // Links with no extractable id are opened directly as a page.
                webView.loadUrl(content.videoUrl);
            }
        }
    }

    /**
     * PDF card; tapping it records progress once and opens the PDF viewer screen.
     */
    class PdfViewHolder extends RecyclerView.ViewHolder {
        TextView tvPdfTitle, tvPdfDescription;
        MaterialButton btnViewPdf;
        PdfViewHolder(View v) {
            super(v);
            tvPdfTitle = v.findViewById(R.id.tvPdfTitle);
            tvPdfDescription = v.findViewById(R.id.tvPdfDescription);
            btnViewPdf = v.findViewById(R.id.btnViewPdf);
        }
        void bind(ExamContent content) {
            // Missing title and description fall back to fixed text.
            tvPdfTitle.setText(content.title != null ? content.title : "Interactive PDF");
            tvPdfDescription.setText(content.content != null ? content.content : "Elite Study Blueprint");
            // One listener serves both the whole card and the button, so either tap behaves the
            // same way.
            View.OnClickListener clickListener = v -> {
                if (!content.isAttempted) {
                    Log.d(TAG, "PDF viewed, triggering progress for: " + content.id);
                    content.isAttempted = true;
                    if (listener != null) listener.onProgressTriggered(content, null);
                }
                Intent intent = new Intent(itemView.getContext(), PdfViewerActivity.class);
                // The file link is passed under the "pdf_url" extra even when it is null.
                intent.putExtra("pdf_url", content.fileUrl);
                itemView.getContext().startActivity(intent);
            };
            itemView.setOnClickListener(clickListener);
            btnViewPdf.setOnClickListener(clickListener);
        }
    }

    /**
     * Image card: simply being bound counts as viewing it, and a tap opens the full-screen viewer.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        TextView tvImageTitle, tvImageDescription;
        ImageView ivContentImage;
        ImageViewHolder(View v) {
            super(v);
            tvImageTitle = v.findViewById(R.id.tvImageTitle);
            tvImageDescription = v.findViewById(R.id.tvImageDescription);
            ivContentImage = v.findViewById(R.id.ivContentImage);
        }
        void bind(ExamContent content) {
            tvImageTitle.setText(content.title);
            tvImageDescription.setText(content.content);
            // Progress fires on the first bind, i.e. when the row is first laid out, not on a tap.
            if (!content.isAttempted) {
                Log.d(TAG, "Image bound, triggering progress for: " + content.id);
                content.isAttempted = true;
                if (listener != null) listener.onProgressTriggered(content, null);
            }
            // With a null link no load is started, so the ImageView keeps whatever drawable it
            // last held.
            if (content.fileUrl != null) {
                Glide.with(itemView.getContext())
                        .load(content.fileUrl)
                        .placeholder(R.drawable.bg_image_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivContentImage);
            }
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(itemView.getContext(), ImageViewerActivity.class);
                // The link is passed under the "image_url" extra.
                intent.putExtra("image_url", content.fileUrl);
                itemView.getContext().startActivity(intent);
            });
        }
    }

    /**
     * Group of alternative theory questions shown together; once one alternative is opened, the
     * rest are greyed out and disabled.
     */
    class OrGroupViewHolder extends RecyclerView.ViewHolder {
        LinearLayout questionsContainer;
        OrGroupViewHolder(View v) {
            super(v);
            questionsContainer = v.findViewById(R.id.questionsContainer);
        }
        void bind(List<ExamContent> group) {
            // All child views are rebuilt on each bind, so a rebind after a click redraws every
            // alternative's locked state.
            questionsContainer.removeAllViews();
            // Computed over the whole group before any row is built, since each row's enabled
            // state depends on the others.
            boolean isAnyAttempted = false;
            for (ExamContent c : group) {
                if (c.isAttempted || c.isExpanded) { isAnyAttempted = true; break; }
            }
            for (ExamContent content : group) {
                View qView = LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.item_exam_theory_question, questionsContainer, false);
                TextView tvQ = qView.findViewById(R.id.tvQuestion);
                TextView tvQN = qView.findViewById(R.id.tvQuestionNumber);
                TextView tvM = qView.findViewById(R.id.tvMarks);
                MaterialButton btn = qView.findViewById(R.id.btnShowAnswer);
                LinearLayout ansContainer = qView.findViewById(R.id.answerContainer);
                TextView tvAns = qView.findViewById(R.id.tvAnswer);

                // Number and marks are written only when present; unlike the standalone theory
                // row, a number of zero is still shown.
                if (content.questionNumber != null) tvQN.setText("Q" + content.questionNumber + ".");
                if (content.marks != null) tvM.setText(content.marks + " MARKS");
                tvQ.setText(content.title != null ? content.title : content.content);
                
                // Only null falls through to the next source here; an empty expectedAnswer is
                // shown as it is.
                String displayAnswer;
                if (content.expectedAnswer != null) {
                    displayAnswer = content.expectedAnswer;
                } else if (content.explanation != null) {
                    displayAnswer = content.explanation;
                } else {
                    displayAnswer = "No detailed answer provided.";
                }
                tvAns.setText(displayAnswer);
                
                ansContainer.setVisibility(content.isExpanded ? View.VISIBLE : View.GONE);
                btn.setText(content.isExpanded ? "Hide Detailed Solution" : "View Detailed Solution");
                btn.setIconResource(content.isExpanded ? R.drawable.ic_arrow_drop_down : R.drawable.ic_arrow_forward);

                // Once one alternative is opened, the others in the group are locked
                btn.setEnabled(!isAnyAttempted || content.isExpanded || content.isAttempted);
                btn.setAlpha(isAnyAttempted && !content.isExpanded && !content.isAttempted ? 0.5f : 1.0f);

                btn.setOnClickListener(v -> {
                    // Same first-expand rule as the standalone theory row: the first reveal marks
                    // the item attempted and reports progress once.
                    boolean wasExpanded = content.isExpanded;
                    content.isExpanded = !wasExpanded;
                    
                    if (!wasExpanded && !content.isAttempted) {
                        Log.d(TAG, "OR Group solution viewed for: " + content.id);
                        content.isAttempted = true;
                        if (listener != null) listener.onProgressTriggered(content, null);
                    }
                    // Rebinds the whole group row so the other alternatives pick up the lock.
                    notifyItemChanged(getAdapterPosition());
                });
                questionsContainer.addView(qView);
            }
        }
    }

    /**
     * Note row that shows five lines collapsed and the full text expanded; it also renders any
     * content type that has no dedicated layout.
     */
    class NoteViewHolder extends RecyclerView.ViewHolder {
        TextView tvNoteTitle, tvNoteContent;
        MaterialButton btnShowMore;
        NoteViewHolder(View v) {
            super(v);
            tvNoteTitle = v.findViewById(R.id.tvNoteTitle);
            tvNoteContent = v.findViewById(R.id.tvNoteContent);
            btnShowMore = v.findViewById(R.id.btnShowMore);
        }
        void bind(ExamContent content) {
            tvNoteTitle.setText(content.title);
            tvNoteContent.setText(content.content);

            // Notes and revision items count as read on their first bind; other types shown with
            // this layout wait for the expand button.
            if (("note".equals(content.type) || "revision".equals(content.type)) && !content.isAttempted) {
                Log.d(TAG, "Note bound, triggering progress for: " + content.id);
                content.isAttempted = true;
                if (listener != null) listener.onProgressTriggered(content, null);
            }

            // Collapsed rows are capped at five lines; expanded rows have no cap.
            if (content.isExpanded) {
                tvNoteContent.setMaxLines(Integer.MAX_VALUE);
                btnShowMore.setText("Show Less");
            } else {
                tvNoteContent.setMaxLines(5);
                btnShowMore.setText("Read Full Note");
            }

            // Posted so the check runs after the TextView has been laid out, as getLayout is null
            // before that; if it is still null, the button keeps its previous visibility.
            tvNoteContent.post(() -> {
                Layout layout = tvNoteContent.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    // More text exists when the last visible line is ellipsized or the text runs
                    // past five lines; for example a 7-line note collapsed to 5 shows the button.
                    boolean hasMore = (lines > 0 && (layout.getEllipsisCount(lines - 1) > 0 || lines > 5));
                    // An expanded note keeps its button so it can be collapsed again.
                    btnShowMore.setVisibility(hasMore || content.isExpanded ? View.VISIBLE : View.GONE);
                }
            });

            btnShowMore.setOnClickListener(v -> {
                boolean wasExpanded = content.isExpanded;
                content.isExpanded = !wasExpanded;
                
                // Expanding counts as reading the note.
                if (!wasExpanded && !content.isAttempted) {
                    Log.d(TAG, "Read Full Note clicked for: " + content.id);
                    content.isAttempted = true;
                    if (listener != null) listener.onProgressTriggered(content, null);
                }
                
                notifyItemChanged(getAdapterPosition());
            });
        }
    }

    /**
     * Case study row with a free-text analysis field that is locked after submission.
     */
    class CaseViewHolder extends RecyclerView.ViewHolder {
        TextView tvCaseTitle, tvCaseContent;
        EditText etSolution;
        MaterialButton btnSubmitCase;
        CaseViewHolder(View v) {
            super(v);
            tvCaseTitle = v.findViewById(R.id.tvCaseTitle);
            tvCaseContent = v.findViewById(R.id.tvCaseContent);
            etSolution = v.findViewById(R.id.etSolution);
            btnSubmitCase = v.findViewById(R.id.btnSubmitCase);
        }
        void bind(ExamContent content) {
            tvCaseTitle.setText(content.title);
            tvCaseContent.setText(content.content);
            // A recycled holder drops the draft typed for the case it showed before.
            if (etSolution.getTag() != content) {
                etSolution.setTag(content);
                etSolution.setText("");
            }
            // Submitted cases keep their text but disable both the field and the button.
            if (content.isAttempted) {
                btnSubmitCase.setEnabled(false);
                btnSubmitCase.setText("Submitted");
                etSolution.setEnabled(false);
            } else {
                btnSubmitCase.setEnabled(true);
                btnSubmitCase.setText("Submit Analysis");
                etSolution.setEnabled(true);
            }
            btnSubmitCase.setOnClickListener(v -> {
                String ans = etSolution.getText().toString();
                // Blank or whitespace-only text is ignored and the case stays open.
                if (ans.trim().isEmpty()) return;
                
                Log.d(TAG, "Case study submitted for: " + content.id);
                // Marked attempted and rebound before the callback, so the row is already locked
                // when the listener runs; the listener receives the text untrimmed.
                content.isAttempted = true;
                notifyItemChanged(getAdapterPosition());
                
                if (listener != null) listener.onCaseSubmitted(content, ans);
            });
        }
    }

    /**
     * Pulls a video id out of a YouTube-style link, returning null for a null link, no match, or
     * any exception during matching.
     */
    private static String extractVideoId(String url) {
        if (url == null) return null;
        try {
            String pattern = "(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*";
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(url);
            // Only the first match is used.
            if (matcher.find()) return matcher.group();
        } catch (Exception e) {}
        return null;
    }
}

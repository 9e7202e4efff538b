/*
 * Inflates a poll card, fills it from a post's poll and sends the user's vote changes to the
 * server through PollHelper. bind sorts the options by id and takes the option flagged has_voted
 * as the user's vote, then renderPoll rebuilds one row per option; percentages, counts and bars
 * appear only once a vote exists. A tap runs through onOptionClicked into performSync, which
 * removes the vote, removes and then casts, or just casts. voteCallback then adjusts counts and
 * has_voted flags on the poll the request was sent for, and re-renders only if that poll is still
 * bound. isSyncing is set before a request and cleared in the callbacks, so taps in between are
 * ignored.
 */
package com.app.campusconnect.main.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.campusconnect.R;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.utils.TokenManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollViewHolder {

    private static final String TAG = "PollViewHolder";

    private static final int ANIMATION_DURATION = 600;
    /**
     * Bars run on a 0 to 10000 scale so they move in finer steps than the rounded percent label;
     * with 1 of 3 votes the bar gets 3333 while the label shows 33%.
     */
    private static final int PROGRESS_MAX = 10000;

    private final View pollView;
    private final TextView tvQuestion;
    private final TextView tvTotalVotes;
    private final LinearLayout llOptionsContainer;
    private final Context context;
    /**
     * userId and authHeader are read once from TokenManager when the holder is built and go with
     * every vote request; authHeader is "Bearer " followed by the access token.
     */
    private final String userId;
    private final String authHeader;

    /**
     * The poll of the post that is bound now. voteCallback changes its options in place rather
     * than replacing it.
     */
    private PollHelper.Poll serverPoll;
    private PollHelper.PollVote serverUserVote;
    private boolean isDataLoaded = false;
    private boolean isSyncing = false;
    private boolean isGuest = false;
    /**
     * The option the user wants voted after the next sync, with null meaning no vote; bind resets
     * it to the option the server reports as voted.
     */
    private String targetOptionId;
    /**
     * The poll and option of the vote request in flight. They stay with that request when the
     * holder is bound to another post before the answer arrives.
     */
    private PollHelper.Poll syncPoll;
    private String syncOptionId;

    public PollViewHolder(@NonNull ViewGroup parent) {
        this.context = parent.getContext();
        // Inflated without attaching (false), so the caller adds getRootView() to its own layout.
        this.pollView = LayoutInflater.from(context).inflate(R.layout.poll_layout, parent, false);

        tvQuestion = pollView.findViewById(R.id.tvPollQuestion);
        tvTotalVotes = pollView.findViewById(R.id.tvTotalVotes);
        llOptionsContainer = pollView.findViewById(R.id.llOptionsContainer);

        TokenManager tokenManager = new TokenManager(context);
        userId = tokenManager.getUserId();
        authHeader = "Bearer " + tokenManager.getAccessToken();
    }

    public View getRootView() {
        return pollView;
    }

    public void bind(@NonNull Post post) {
        bind(post, false);
    }

    public void bind(@NonNull Post post, boolean isGuest) {
        this.isGuest = isGuest;
        this.serverPoll = post.getPoll();

        // A poll without an option list is hidden, as renderPoll hides one with no options.
        if (serverPoll == null || serverPoll.options == null) {
            pollView.setVisibility(View.GONE);
            return;
        }

        if (this.serverPoll != null && this.serverPoll.options != null) {
            // Sorting the poll's own option list by id keeps the row order stable across rebinds,
            // whatever order the server sends.
            Collections.sort(this.serverPoll.options, (o1, o2) -> o1.id.compareTo(o2.id));
        }

        pollView.setVisibility(View.VISIBLE);

        // The first option flagged has_voted counts as the user's vote; with none flagged, the
        // poll renders without results.
        PollHelper.PollOption serverVotedOption = null;
        for (PollHelper.PollOption option : this.serverPoll.options) {
            if (option.has_voted) {
                serverVotedOption = option;
                break;
            }
        }

        this.targetOptionId = serverVotedOption != null ? serverVotedOption.id : null;
        renderPoll(this.serverPoll, serverVotedOption);
    }

    private void renderPoll(@Nullable PollHelper.Poll poll,
                            @Nullable PollHelper.PollOption votedOption) {

        if (poll == null || poll.options == null || poll.options.isEmpty()) {
            pollView.setVisibility(View.GONE);
            return;
        }

        isDataLoaded = true;
        tvQuestion.setText(poll.question);

        // The total is the sum of vote_count over every option and is the divisor for each row's
        // share.
        int totalVotes = 0;
        for (PollHelper.PollOption opt : poll.options) {
            totalVotes += opt.vote_count;
        }

        tvTotalVotes.setText(String.format(Locale.getDefault(), "%d votes", totalVotes));

        String votedOptionId = votedOption != null ? votedOption.id : null;

        llOptionsContainer.removeAllViews();

        for (PollHelper.PollOption option : poll.options) {

            View optionView = LayoutInflater.from(context)
                    .inflate(R.layout.item_poll_option, llOptionsContainer, false);

            TextView tvOptionText = optionView.findViewById(R.id.tvOptionText);
            TextView tvOptionPercent = optionView.findViewById(R.id.tvOptionPercent);
            TextView tvOptionVotes = optionView.findViewById(R.id.tvOptionVotes);
            ProgressBar pbOptionResult = optionView.findViewById(R.id.pbOptionResult);
            TextView tvYouVoted = optionView.findViewById(R.id.tvYouVoted);
            ImageView ivCheckVoted = optionView.findViewById(R.id.ivCheckVoted);

            tvOptionText.setText(option.option_text);

            int percent = 0;
            int targetProgress = 0;

            if (totalVotes > 0) {
                // With counts 1, 1 and 1 the total is 3, so each row shows round(33.3) = 33% and
                // gets progress 3333; the percentages can therefore add up to less than 100.
                percent = (int) Math.round((option.vote_count * 100.0) / totalVotes);
                targetProgress = (int) ((option.vote_count * (double) PROGRESS_MAX) / totalVotes);
            }

            // This is the same for every row, so results are shown on all rows or on none.
            boolean userHasVoted = votedOptionId != null;

            if (userHasVoted) {
                tvOptionPercent.setVisibility(View.VISIBLE);
                tvOptionPercent.setText(percent + "%");

                tvOptionVotes.setVisibility(View.VISIBLE);
                tvOptionVotes.setText(option.vote_count + " votes");

                pbOptionResult.setVisibility(View.VISIBLE);
                pbOptionResult.setMax(PROGRESS_MAX);

                // Rows are inflated fresh on each render, so the animation starts from a new bar's
                // initial progress and is skipped when that already equals the target.
                if (pbOptionResult.getProgress() != targetProgress) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(
                            pbOptionResult,
                            "progress",
                            pbOptionResult.getProgress(),
                            targetProgress
                    );
                    animator.setDuration(ANIMATION_DURATION);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                }

                boolean isVoted = votedOptionId != null && option.id.equals(votedOptionId);

                if (isVoted) {
                    optionView.setBackgroundResource(R.drawable.bg_poll_option_selected);
                    tvOptionText.setTypeface(null, Typeface.BOLD);

                    tvYouVoted.setVisibility(View.VISIBLE);
                    ivCheckVoted.setVisibility(View.VISIBLE);

                    // Tapping the option already voted passes null, which performSync treats as
                    // removing the vote.
                    optionView.setOnClickListener(v -> onOptionClicked(null));

                } else {
                    optionView.setBackgroundResource(R.drawable.bg_poll_option_default);
                    tvYouVoted.setVisibility(View.GONE);
                    ivCheckVoted.setVisibility(View.GONE);
                    // Tapping any other option switches the vote to it.
                    optionView.setOnClickListener(v -> onOptionClicked(option.id));
                }

            } else {
                tvOptionPercent.setVisibility(View.GONE);
                tvOptionVotes.setVisibility(View.GONE);
                pbOptionResult.setVisibility(View.GONE);

                tvYouVoted.setVisibility(View.GONE);
                ivCheckVoted.setVisibility(View.GONE);

                // Before any vote exists, a tap on any row casts a vote for it.
                optionView.setOnClickListener(v -> onOptionClicked(option.id));
            }

            llOptionsContainer.addView(optionView);
        }
    }

    /**
     * Shows the sign-in prompt for guest users when hosted in MainActivity.
     */
    private void showGuestAuthDialog() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).showGuestAuthDialog();
        }
    }

    /**
     * Guests get the sign-in prompt and nothing is sent. Otherwise the tap is ignored while no
     * poll is bound or a request is still running.
     */
    private void onOptionClicked(@Nullable String optionId) {
        if (isGuest) {
            showGuestAuthDialog();
            return;
        }
        if (serverPoll == null || isSyncing) return;
        targetOptionId = optionId;
        // Drop any pending work, then sync right away.
        syncHandler.removeCallbacksAndMessages(null);
        performSync();
    }

    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private static final int DEBOUNCE_DELAY = 0; // ms

    /**
     * The poll and option are copied into syncPoll and syncOptionId, so the callbacks act on this
     * request's target even after bind replaces serverPoll and targetOptionId.
     */
    private void performSync() {
        if (serverPoll == null) return;
        isSyncing = true;
        syncPoll = serverPoll;
        syncOptionId = targetOptionId;

        // Check if we need to delete an existing vote or create a new one
        boolean userAlreadyVoted = false;
        // Whether a vote exists is read from the poll's has_voted flags, not from targetOptionId,
        // which already holds the new choice.
        for (PollHelper.PollOption option : serverPoll.options) {
            if (option.has_voted) {
                userAlreadyVoted = true;
                break;
            }
        }

        if (targetOptionId == null && userAlreadyVoted) {
            // User tapped the already-selected option — remove the vote
            PollHelper.removeVote(serverPoll.id, userId, authHeader, voteCallback);

        } else if (userAlreadyVoted && targetOptionId != null) {
            // User switching to a different option — remove old vote first,
            // then cast the new one inside the onResponse callback so they run
            // in sequence and can never race each other.
            PollHelper.removeVote(serverPoll.id, userId, authHeader, new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call,
                                       @NonNull Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        // Remove refused — skip cast to avoid duplicate votes
                        isSyncing = false;
                        return;
                    }
                    // Old vote deleted — now cast the new vote immediately
                    PollHelper.castVote(syncPoll.id, syncOptionId,
                            userId, authHeader, voteCallback);
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call,
                                      @NonNull Throwable t) {
                    // Remove failed — skip cast to avoid duplicate votes
                    isSyncing = false;
                }
            });

        } else if (!userAlreadyVoted && targetOptionId != null) {
            // First vote — no existing vote to remove
            PollHelper.castVote(serverPoll.id, targetOptionId, userId, authHeader, voteCallback);
        }
        // else: no vote exists and targetOptionId is null — nothing to do
    }

    /**
     * One callback serves all three request paths and reproduces the server's change locally. With
     * A = 4 (voted) and B = 2, switching to B leaves A = 3, B = 3 with B voted, while removing the
     * vote leaves A = 3 and nothing voted.
     */
    private final Callback<ResponseBody> voteCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(@NonNull Call<ResponseBody> call,
                               @NonNull Response<ResponseBody> response) {
            isSyncing = false;

            // A refused vote or removal leaves the poll as it was. The counts are applied to the
            // poll the request was sent for, which this holder may no longer show.
            if (response.isSuccessful() && syncPoll != null && syncPoll.options != null) {

                // Step 1: Decrement whatever option was previously voted
                PollHelper.PollOption previousOption = null;
                for (PollHelper.PollOption option : syncPoll.options) {
                    if (option.has_voted) {
                        previousOption = option;
                        break;
                    }
                }
                if (previousOption != null) {
                    // Math.max keeps the count at zero or above.
                    previousOption.vote_count = Math.max(0, previousOption.vote_count - 1);
                    previousOption.has_voted = false;
                }

                // Step 2: Increment target option only if a new vote was cast.
                // If syncOptionId is null the user removed their vote — don't
                // increment any option.
                if (syncOptionId != null) {
                    // If syncOptionId matches no option, no count goes up and the poll ends with
                    // no vote.
                    for (PollHelper.PollOption option : syncPoll.options) {
                        if (option.id.equals(syncOptionId)) {
                            option.vote_count++;
                            option.has_voted = true;
                            break;
                        }
                    }
                }

                // Step 3: Re-render from the locally updated poll, if it is still the one shown.
                PollHelper.PollOption serverConfirmedOption = null;
                for (PollHelper.PollOption option : syncPoll.options) {
                    if (option.has_voted) {
                        serverConfirmedOption = option;
                        break;
                    }
                }
                // Reference comparison: when the holder now shows another poll, the old poll
                // object is still updated but nothing is drawn.
                if (syncPoll == serverPoll) renderPoll(syncPoll, serverConfirmedOption);
                // The cache is cleared after every successful change, including one whose poll is
                // no longer shown.
                PollHelper.clearPollCache();

            }
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            // On a network failure only the flag resets; the counts and rows stay as last
            // rendered.
            isSyncing = false;
        }
    };
}

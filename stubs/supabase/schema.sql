-- Local stand-in for the Supabase backend: tables, realtime trigger and RPC functions.
-- Loaded by start.sh into the database campusconnect (role campus). Reloading drops all data.

DROP SCHEMA IF EXISTS public CASCADE;
DROP SCHEMA IF EXISTS auth CASCADE;
DROP SCHEMA IF EXISTS storage CASCADE;
CREATE SCHEMA public;
CREATE SCHEMA auth;     -- sign-in accounts, not reachable through rest/v1
CREATE SCHEMA storage;  -- uploaded files, not reachable through rest/v1

-- ── Sign-in and storage ─────────────────────────────────────

CREATE TABLE auth.accounts (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    email text NOT NULL UNIQUE,
    password_hash text NOT NULL
);

CREATE TABLE storage.objects (
    bucket text NOT NULL,
    path text NOT NULL,
    content_type text,
    data bytea NOT NULL,
    PRIMARY KEY (bucket, path)
);

-- ── Users, posts and their reactions ────────────────────────

CREATE TABLE profiles (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name text,
    username text UNIQUE,
    avatar_url text,
    banner_url text,
    department text,
    year int,
    role text NOT NULL DEFAULT 'student',
    teacher_verified boolean NOT NULL DEFAULT false,
    student_verified boolean NOT NULL DEFAULT false,
    teacher_verification_status text,
    student_verification_status text,
    id_url text,
    total_uploads int NOT NULL DEFAULT 0,
    contributor_level text,
    contribution_points int NOT NULL DEFAULT 0,
    fcm_token text
);

CREATE TABLE posts (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    user_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE,
    title text,
    content text,
    category text,
    type text,
    visibility text NOT NULL DEFAULT 'public',
    department text,
    year int,
    semester int,
    subject text,
    file_url text,
    post_preview_url text,
    event_date timestamptz,
    event_location text,
    external_link text,
    tags text[],
    status text NOT NULL DEFAULT 'approved',
    download_count int NOT NULL DEFAULT 0,
    created_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE post_likes (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    post_id uuid NOT NULL REFERENCES posts ON DELETE CASCADE,
    user_id uuid NOT NULL,
    UNIQUE (post_id, user_id)
);

CREATE TABLE post_saves (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    post_id uuid NOT NULL REFERENCES posts ON DELETE CASCADE,
    user_id uuid NOT NULL,
    created_at timestamptz NOT NULL DEFAULT now(),
    UNIQUE (post_id, user_id)
);

CREATE TABLE post_downloads (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    post_id uuid NOT NULL REFERENCES posts ON DELETE CASCADE,
    user_id uuid
);

CREATE TABLE comments (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    post_id uuid NOT NULL REFERENCES posts ON DELETE CASCADE,
    user_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE,
    comment text NOT NULL,
    created_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE follows (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    follower_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE,
    following_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE,
    UNIQUE (follower_id, following_id)
);

CREATE TABLE polls (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    post_id uuid NOT NULL UNIQUE REFERENCES posts ON DELETE CASCADE,
    question text,
    created_by uuid,
    expires_at timestamptz
);

-- The app orders options by id (PollViewHolder), so ids follow the insert order.
CREATE SEQUENCE poll_option_ids;
CREATE TABLE poll_options (
    id uuid PRIMARY KEY DEFAULT lpad(to_hex(nextval('poll_option_ids')), 32, '0')::uuid,
    poll_id uuid NOT NULL REFERENCES polls ON DELETE CASCADE,
    option_text text,
    position int NOT NULL DEFAULT 0
);

CREATE TABLE poll_votes (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    poll_id uuid NOT NULL REFERENCES polls ON DELETE CASCADE,
    option_id uuid NOT NULL REFERENCES poll_options ON DELETE CASCADE,
    user_id uuid NOT NULL,
    UNIQUE (poll_id, user_id)
);

CREATE TABLE notifications (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    receiver_id uuid NOT NULL,
    sender_id uuid,
    post_id uuid,
    conversation_id uuid,
    type text NOT NULL,
    message text,
    is_read boolean NOT NULL DEFAULT false,
    created_at timestamptz NOT NULL DEFAULT now()
);

-- ── Chat ────────────────────────────────────────────────────

CREATE TABLE conversations (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    user1_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE,
    user2_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE
);

CREATE TABLE messages (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    conversation_id uuid NOT NULL REFERENCES conversations ON DELETE CASCADE,
    sender_id uuid NOT NULL,
    receiver_id uuid,
    message text,
    is_read boolean NOT NULL DEFAULT false,
    created_at timestamptz NOT NULL DEFAULT now()
);

-- ── Complaints, Lost & Found, Knowledge Hub ─────────────────

CREATE TABLE complaints (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    user_id uuid REFERENCES profiles ON DELETE CASCADE,
    is_anonymous boolean NOT NULL DEFAULT false,
    title text,
    description text,
    category text,
    subcategory text,
    department text,
    location text,
    priority text NOT NULL DEFAULT 'medium',
    attachment_url text,
    status text NOT NULL DEFAULT 'submitted',
    admin_notes text,
    created_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE complaint_upvotes (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    complaint_id uuid NOT NULL REFERENCES complaints ON DELETE CASCADE,
    user_id uuid NOT NULL,
    UNIQUE (complaint_id, user_id)
);

CREATE TABLE lost_found_posts (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    user_id uuid NOT NULL REFERENCES profiles ON DELETE CASCADE,
    post_type text,
    title text,
    description text,
    location_name text,
    image_urls text[],
    reward_amount int,
    is_urgent boolean NOT NULL DEFAULT false,
    status text NOT NULL DEFAULT 'active',
    moderation_status text NOT NULL DEFAULT 'pending',
    is_resolved boolean NOT NULL DEFAULT false,
    resolved_at timestamptz,
    is_deleted boolean NOT NULL DEFAULT false,
    allow_contact boolean NOT NULL DEFAULT true,
    allow_whatsapp boolean NOT NULL DEFAULT false,
    allow_call boolean NOT NULL DEFAULT false,
    allow_email boolean NOT NULL DEFAULT false,
    allow_telegram boolean NOT NULL DEFAULT false,
    contact_phone text,
    contact_email text,
    contact_telegram text,
    contact_notes text,
    contact_count int NOT NULL DEFAULT 0,
    created_at timestamptz NOT NULL DEFAULT now(),
    updated_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE folders (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name text NOT NULL,
    parent_id uuid REFERENCES folders ON DELETE CASCADE
);

CREATE TABLE resources (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    title text,
    description text,
    folder_id uuid REFERENCES folders ON DELETE CASCADE,
    drive_link text,
    drive_file_id text,
    preview_url text,
    uploaded_by uuid,
    status text NOT NULL DEFAULT 'pending_ai',
    created_at timestamptz NOT NULL DEFAULT now()
);

-- ── Exam mode and announcements ─────────────────────────────

CREATE TABLE exam_config (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    exam_type text,
    schedule_at timestamptz,
    is_active boolean NOT NULL DEFAULT true,
    show_dialog boolean NOT NULL DEFAULT false,
    dialog_title text,
    dialog_message text,
    department text,
    semester int,
    start_date date,
    end_date date
);

CREATE TABLE exam_content (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    department text,
    semester int,
    subject text,
    unit text,
    topic text,
    exam_type text,
    file_type text,
    title text,
    type text,
    file_url text,
    thumbnail_url text,
    video_url text,
    content text,
    options jsonb,
    explanation text,
    difficulty text,
    marks int,
    correct_answer jsonb,
    expected_answer text,
    question_number int,
    display_order int,
    is_active boolean NOT NULL DEFAULT true
);

CREATE TABLE exam_progress (
    user_id uuid NOT NULL,
    content_id uuid NOT NULL REFERENCES exam_content ON DELETE CASCADE,
    department text,
    semester int,
    subject text,
    exam_type text,
    status text,
    score int,
    max_score int,
    attempts int NOT NULL DEFAULT 0,
    is_completed boolean NOT NULL DEFAULT false,
    is_correct boolean,
    is_viewed boolean NOT NULL DEFAULT false,
    last_answer text,
    time_spent int NOT NULL DEFAULT 0,
    updated_at timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (user_id, content_id)
);

CREATE TABLE announcements (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    title text,
    description text,
    image_url text,
    background_color text,
    title_color text,
    description_color text,
    button_text text,
    button_color text,
    action_type text NOT NULL DEFAULT 'none',
    action_value text,
    is_active boolean NOT NULL DEFAULT true,
    start_time timestamptz,
    end_time timestamptz,
    show_interval_minutes int NOT NULL DEFAULT 0,
    target_screen text,
    target_role text,
    priority int NOT NULL DEFAULT 0,
    created_at timestamptz NOT NULL DEFAULT now()
);

-- ── Realtime: every insert on these tables reaches the server through NOTIFY ──

CREATE FUNCTION notify_insert() RETURNS trigger LANGUAGE plpgsql SET timezone TO 'UTC' AS $$
BEGIN
    PERFORM pg_notify('standin_insert', json_build_object('table', TG_TABLE_NAME, 'record', row_to_json(NEW))::text);
    RETURN NEW;
END $$;

CREATE TRIGGER notifications_realtime AFTER INSERT ON notifications FOR EACH ROW EXECUTE FUNCTION notify_insert();
CREATE TRIGGER messages_realtime AFTER INSERT ON messages FOR EACH ROW EXECUTE FUNCTION notify_insert();

-- ── Post JSON shared by the feed, profile and post-detail bundles ──

-- Approved posts reach their audience (public, the department, or department and year); owners see all of theirs.
CREATE FUNCTION post_visible(p posts, viewer uuid) RETURNS boolean LANGUAGE sql STABLE AS $$
    SELECT p.user_id IS NOT DISTINCT FROM viewer OR (p.status = 'approved' AND (p.visibility = 'public'
        OR EXISTS (SELECT 1 FROM profiles v WHERE v.id = viewer AND v.department = p.department
                   AND (p.visibility = 'department_only' OR v.year = p.year))))
$$;

CREATE FUNCTION post_json(p posts, viewer uuid) RETURNS jsonb LANGUAGE sql STABLE AS $$
    SELECT to_jsonb(p) || jsonb_build_object(
        'user_name', u.name, 'user_avatar_url', u.avatar_url, 'user_role', u.role,
        'teacher_verified', coalesce(u.teacher_verified, false), 'student_verified', coalesce(u.student_verified, false),
        'like_count', (SELECT count(*) FROM post_likes WHERE post_id = p.id),
        'save_count', (SELECT count(*) FROM post_saves WHERE post_id = p.id),
        'comment_count', (SELECT count(*) FROM comments WHERE post_id = p.id),
        'is_liked', EXISTS (SELECT 1 FROM post_likes WHERE post_id = p.id AND user_id = viewer),
        'is_saved', EXISTS (SELECT 1 FROM post_saves WHERE post_id = p.id AND user_id = viewer),
        'is_following', EXISTS (SELECT 1 FROM follows WHERE follower_id = viewer AND following_id = p.user_id),
        'poll', (SELECT jsonb_build_object('id', pl.id, 'post_id', pl.post_id, 'question', pl.question,
                     'expires_at', pl.expires_at,
                     'total_votes', (SELECT count(*) FROM poll_votes WHERE poll_id = pl.id),
                     'options', coalesce((SELECT jsonb_agg(jsonb_build_object('id', o.id, 'option_text', o.option_text,
                             'vote_count', (SELECT count(*) FROM poll_votes WHERE option_id = o.id),
                             'has_voted', EXISTS (SELECT 1 FROM poll_votes WHERE option_id = o.id AND user_id = viewer)))
                         FROM (SELECT * FROM poll_options WHERE poll_id = pl.id ORDER BY position) o), '[]'))
                 FROM polls pl WHERE pl.post_id = p.id))
    FROM (SELECT 1) one LEFT JOIN profiles u ON u.id = p.user_id
$$;

CREATE FUNCTION id_list(ids uuid[]) RETURNS jsonb LANGUAGE sql IMMUTABLE AS $$
    SELECT coalesce(to_jsonb(ids), '[]')
$$;

-- ── RPC: feed, profile, post detail ─────────────────────────

-- Sorts: latest (cursor: created_at < p_last_created_at) or likes/saves/comments (count desc, then newest;
-- the page starts after the post whose created_at is the cursor). Filters keep department-less and
-- year-less posts; p_semester must match.
CREATE FUNCTION get_feed_bundle(user_uuid uuid DEFAULT NULL, p_last_created_at timestamptz DEFAULT NULL,
        p_department text DEFAULT NULL, p_user_year int DEFAULT NULL, p_year int DEFAULT NULL,
        p_semester int DEFAULT NULL, p_sort text DEFAULT 'latest') RETURNS jsonb LANGUAGE sql STABLE AS $$
    WITH f AS (
        SELECT p, row_number() OVER (ORDER BY CASE p_sort
                    WHEN 'likes' THEN (SELECT count(*) FROM post_likes WHERE post_id = p.id)
                    WHEN 'saves' THEN (SELECT count(*) FROM post_saves WHERE post_id = p.id)
                    WHEN 'comments' THEN (SELECT count(*) FROM comments WHERE post_id = p.id) ELSE 0 END DESC,
                p.created_at DESC, p.id DESC) AS rn
        FROM posts p
        WHERE post_visible(p, user_uuid)
          AND (p_department IS NULL OR p.department IS NULL OR p.department = p_department)
          AND (coalesce(p_year, p_user_year) IS NULL OR p.year IS NULL OR p.year = coalesce(p_year, p_user_year))
          AND (p_semester IS NULL OR p.semester = p_semester)
    ), page AS (
        SELECT * FROM f
        WHERE p_last_created_at IS NULL
           OR (coalesce(p_sort, 'latest') NOT IN ('likes', 'saves', 'comments') AND (f.p).created_at < p_last_created_at)
           OR (p_sort IN ('likes', 'saves', 'comments')
               AND rn > coalesce((SELECT min(rn) FROM f WHERE (f.p).created_at = p_last_created_at), 0))
        ORDER BY rn LIMIT 20
    )
    SELECT jsonb_build_object(
        'posts', coalesce((SELECT jsonb_agg(post_json(page.p, user_uuid) ORDER BY rn) FROM page), '[]'),
        'liked_posts', id_list(ARRAY(SELECT post_id FROM post_likes WHERE user_id = user_uuid)),
        'saved_posts', id_list(ARRAY(SELECT post_id FROM post_saves WHERE user_id = user_uuid)),
        'following_ids', id_list(ARRAY(SELECT following_id FROM follows WHERE follower_id = user_uuid)))
$$;

-- payload: {profile_id, viewer_id?, last_created?, limit_count?}
CREATE FUNCTION get_profile_bundle(payload jsonb) RETURNS jsonb LANGUAGE sql STABLE AS $$
    WITH a AS (SELECT (payload->>'profile_id')::uuid AS pid, (payload->>'viewer_id')::uuid AS vid,
                      (payload->>'last_created')::timestamptz AS lc, coalesce((payload->>'limit_count')::int, 20) AS lim)
    SELECT jsonb_build_object(
        'posts', coalesce((SELECT jsonb_agg(post_json(q, a.vid) ORDER BY q.created_at DESC)
                           FROM (SELECT * FROM posts p WHERE p.user_id = a.pid AND post_visible(p, a.vid)
                                   AND (a.lc IS NULL OR p.created_at < a.lc)
                                 ORDER BY p.created_at DESC LIMIT a.lim) q), '[]'),
        'viewer_likes', id_list(ARRAY(SELECT post_id FROM post_likes WHERE user_id = a.vid)),
        'viewer_saves', id_list(ARRAY(SELECT post_id FROM post_saves WHERE user_id = a.vid)),
        'viewer_following', id_list(ARRAY(SELECT following_id FROM follows WHERE follower_id = a.vid)))
    FROM a
$$;

CREATE FUNCTION get_post_detail(p_post_id uuid DEFAULT NULL, user_uuid uuid DEFAULT NULL) RETURNS jsonb
LANGUAGE sql STABLE AS $$
    SELECT jsonb_build_object('post', (SELECT post_json(p, user_uuid) FROM posts p
                                       WHERE p.id = p_post_id AND post_visible(p, user_uuid)))
$$;

-- ── RPC: complaints and Lost & Found ────────────────────────

-- Sorts: latest (cursor: created_at < p_last_created_at) or priority (critical > high > medium > low, then newest;
-- the page starts after the complaint whose created_at is the cursor).
CREATE FUNCTION get_complaints_bundle(user_uuid uuid DEFAULT NULL, p_last_created_at timestamptz DEFAULT NULL,
        p_category text DEFAULT NULL, p_status text DEFAULT NULL, p_department text DEFAULT NULL,
        p_sort text DEFAULT 'latest') RETURNS jsonb LANGUAGE sql STABLE AS $$
    WITH f AS (
        SELECT c, row_number() OVER (ORDER BY CASE WHEN p_sort = 'priority' THEN
                    array_position(ARRAY['low', 'medium', 'high', 'critical'], c.priority) END DESC NULLS LAST,
                c.created_at DESC, c.id DESC) AS rn
        FROM complaints c
        WHERE (p_category IS NULL OR c.category = p_category) AND (p_status IS NULL OR c.status = p_status)
          AND (p_department IS NULL OR c.department = p_department)
    ), page AS (
        SELECT * FROM f
        WHERE p_last_created_at IS NULL
           OR (p_sort IS DISTINCT FROM 'priority' AND (f.c).created_at < p_last_created_at)
           OR (p_sort = 'priority' AND rn > coalesce((SELECT min(rn) FROM f WHERE (f.c).created_at = p_last_created_at), 0))
        ORDER BY rn LIMIT 20
    )
    SELECT jsonb_build_object(
        'complaints', coalesce((SELECT jsonb_agg(to_jsonb(page.c) || jsonb_build_object(
                'user_id', CASE WHEN (page.c).is_anonymous AND (page.c).user_id IS DISTINCT FROM user_uuid
                                THEN NULL ELSE (page.c).user_id END,
                'status_label', initcap(replace((page.c).status, '_', ' ')),
                'upvotes', (SELECT count(*) FROM complaint_upvotes WHERE complaint_id = (page.c).id),
                'user_has_upvoted', EXISTS (SELECT 1 FROM complaint_upvotes
                                            WHERE complaint_id = (page.c).id AND user_id = user_uuid),
                'is_owner', (page.c).user_id IS NOT DISTINCT FROM user_uuid,
                'user_name', CASE WHEN NOT (page.c).is_anonymous THEN u.name END,
                'user_avatar_url', CASE WHEN NOT (page.c).is_anonymous THEN u.avatar_url END) ORDER BY rn)
            FROM page LEFT JOIN profiles u ON u.id = (page.c).user_id), '[]'),
        'user_complaints', id_list(ARRAY(SELECT id FROM complaints WHERE user_id = user_uuid ORDER BY created_at DESC)),
        'pending_count', (SELECT count(*) FROM complaints WHERE status <> 'resolved'),
        'category_stats', coalesce((SELECT jsonb_agg(jsonb_build_object('category', category, 'count', n) ORDER BY n DESC)
                                    FROM (SELECT category, count(*) AS n FROM complaints GROUP BY category) s), '[]'))
$$;

-- Every moderation state is listed; the client keeps the approved ones. notifications_count = unread notifications.
CREATE FUNCTION get_lost_found_bundle(user_uuid uuid DEFAULT NULL, p_post_type text DEFAULT NULL,
        p_is_urgent boolean DEFAULT NULL, p_only_mine boolean DEFAULT NULL, p_limit int DEFAULT 20,
        p_offset int DEFAULT 0) RETURNS jsonb LANGUAGE sql STABLE AS $$
    SELECT jsonb_build_object(
        'posts', coalesce((SELECT jsonb_agg(to_jsonb(l) || jsonb_build_object('user_name', u.name,
                    'user_avatar', u.avatar_url, 'user_role', u.role, 'teacher_verified', u.teacher_verified,
                    'student_verified', u.student_verified) ORDER BY l.created_at DESC)
                FROM (SELECT * FROM lost_found_posts l WHERE NOT l.is_deleted
                        AND (p_post_type IS NULL OR l.post_type = p_post_type)
                        AND (p_is_urgent IS NOT TRUE OR l.is_urgent)
                        AND (p_only_mine IS NOT TRUE OR l.user_id = user_uuid)
                      ORDER BY l.created_at DESC LIMIT p_limit OFFSET p_offset) l
                LEFT JOIN profiles u ON u.id = l.user_id), '[]'),
        'my_posts', id_list(ARRAY(SELECT id FROM lost_found_posts WHERE user_id = user_uuid AND NOT is_deleted)),
        'notifications_count', (SELECT count(*) FROM notifications WHERE receiver_id = user_uuid AND NOT is_read))
$$;

-- ── RPC: chat ───────────────────────────────────────────────

-- One conversation per pair of users, whatever the order.
CREATE FUNCTION get_or_create_conversation(p_user1 uuid DEFAULT NULL, p_user2 uuid DEFAULT NULL) RETURNS uuid
LANGUAGE plpgsql AS $$
DECLARE cid uuid;
BEGIN
    SELECT id INTO cid FROM conversations
    WHERE (user1_id = p_user1 AND user2_id = p_user2) OR (user1_id = p_user2 AND user2_id = p_user1);
    IF cid IS NULL THEN
        INSERT INTO conversations (user1_id, user2_id) VALUES (p_user1, p_user2) RETURNING id INTO cid;
    END IF;
    RETURN cid;
END $$;

-- Conversations of p_user_id that have messages, newest first.
CREATE FUNCTION get_conversations(p_user_id uuid DEFAULT NULL) RETURNS jsonb LANGUAGE sql STABLE AS $$
    SELECT coalesce(jsonb_agg(jsonb_build_object('conversation_id', c.id, 'other_user_id', o.id,
                'other_user_name', o.name, 'other_user_avatar', o.avatar_url, 'last_message', m.message,
                'updated_at', m.created_at,
                'unread_count', (SELECT count(*) FROM messages WHERE conversation_id = c.id
                                   AND sender_id <> p_user_id AND NOT is_read)) ORDER BY m.created_at DESC), '[]')
    FROM conversations c
    JOIN profiles o ON o.id = CASE WHEN c.user1_id = p_user_id THEN c.user2_id ELSE c.user1_id END
    JOIN LATERAL (SELECT message, created_at FROM messages WHERE conversation_id = c.id
                  ORDER BY created_at DESC LIMIT 1) m ON true
    WHERE p_user_id IN (c.user1_id, c.user2_id)
$$;

CREATE FUNCTION mark_conversation_read(p_conversation_id uuid DEFAULT NULL, p_user_id uuid DEFAULT NULL) RETURNS void
LANGUAGE sql AS $$
    UPDATE messages SET is_read = true WHERE conversation_id = p_conversation_id AND sender_id <> p_user_id AND NOT is_read
$$;

CREATE FUNCTION mark_all_conversations_read(p_user_id uuid DEFAULT NULL) RETURNS void LANGUAGE sql AS $$
    UPDATE messages m SET is_read = true FROM conversations c
    WHERE c.id = m.conversation_id AND p_user_id IN (c.user1_id, c.user2_id) AND m.sender_id <> p_user_id AND NOT m.is_read
$$;

-- Stores the message and notifies the receiver; returns the message row.
CREATE FUNCTION send_message(p_conversation_id uuid DEFAULT NULL, p_sender_id uuid DEFAULT NULL,
        p_receiver_id uuid DEFAULT NULL, p_message text DEFAULT NULL) RETURNS jsonb LANGUAGE plpgsql AS $$
DECLARE m messages;
BEGIN
    INSERT INTO messages (conversation_id, sender_id, receiver_id, message)
    SELECT c.id, p_sender_id,
           coalesce(p_receiver_id, CASE WHEN c.user1_id = p_sender_id THEN c.user2_id ELSE c.user1_id END), p_message
    FROM conversations c WHERE c.id = p_conversation_id
    RETURNING * INTO m;
    IF m.id IS NULL THEN
        RAISE EXCEPTION 'conversation % not found', p_conversation_id;
    END IF;
    INSERT INTO notifications (receiver_id, sender_id, conversation_id, type, message)
    VALUES (m.receiver_id, p_sender_id, p_conversation_id, 'message', p_message);
    RETURN to_jsonb(m);
END $$;

-- Deleting removes the conversation and its messages for both users.
CREATE FUNCTION delete_conversation(p_conversation_id uuid DEFAULT NULL, p_user_id uuid DEFAULT NULL) RETURNS void
LANGUAGE sql AS $$
    DELETE FROM conversations WHERE id = p_conversation_id AND p_user_id IN (user1_id, user2_id)
$$;

CREATE FUNCTION delete_all_conversations(p_user_id uuid DEFAULT NULL) RETURNS void LANGUAGE sql AS $$
    DELETE FROM conversations WHERE p_user_id IN (user1_id, user2_id)
$$;

-- ── RPC: exam progress ──────────────────────────────────────

-- Any action marks the item viewed and completed. answer/submit store the answer and count an attempt;
-- for an mcq the answer (option index) is right when its option code (options[i].option, else i) or the
-- index itself is among correct_answer (a value, an array, or an array of {option}), as the client checks.
CREATE FUNCTION upsert_exam_progress(p_user_id uuid DEFAULT NULL, p_content_id uuid DEFAULT NULL,
        p_action text DEFAULT 'view', p_answer text DEFAULT NULL, p_time_spent int DEFAULT 0) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    c exam_content;
    answered boolean := p_action IN ('answer', 'submit');
    ca jsonb;
    right_answer boolean;
BEGIN
    SELECT * INTO c FROM exam_content WHERE id = p_content_id;
    IF answered AND c.type = 'mcq' THEN
        ca := CASE WHEN jsonb_typeof(c.correct_answer) = 'string' AND left(c.correct_answer #>> '{}', 1) = '['
                   THEN (c.correct_answer #>> '{}')::jsonb ELSE c.correct_answer END;
        right_answer := EXISTS (
            SELECT 1 FROM jsonb_array_elements(CASE WHEN jsonb_typeof(ca) = 'array' THEN ca ELSE jsonb_build_array(ca) END) e
            WHERE lower(coalesce(e->>'option', e #>> '{}')) IN (lower(p_answer),
                  lower(coalesce(c.options -> (CASE WHEN p_answer ~ '^\d+$' THEN p_answer::int END) ->> 'option', p_answer))));
    END IF;
    INSERT INTO exam_progress AS x (user_id, content_id, department, semester, subject, exam_type, is_viewed,
            is_completed, last_answer, attempts, is_correct, score, max_score, time_spent)
    VALUES (p_user_id, p_content_id, c.department, c.semester, c.subject, c.exam_type, true, true,
            CASE WHEN answered THEN p_answer END, CASE WHEN answered THEN 1 ELSE 0 END, right_answer,
            CASE WHEN right_answer IS NOT NULL THEN CASE WHEN right_answer THEN c.marks ELSE 0 END END,
            CASE WHEN right_answer IS NOT NULL THEN c.marks END, coalesce(p_time_spent, 0))
    ON CONFLICT (user_id, content_id) DO UPDATE SET
        is_viewed = true, is_completed = true,
        last_answer = CASE WHEN answered THEN p_answer ELSE x.last_answer END,
        attempts = x.attempts + EXCLUDED.attempts,
        is_correct = coalesce(EXCLUDED.is_correct, x.is_correct),
        score = coalesce(EXCLUDED.score, x.score),
        max_score = coalesce(EXCLUDED.max_score, x.max_score),
        time_spent = x.time_spent + EXCLUDED.time_spent,
        updated_at = now();
END $$;

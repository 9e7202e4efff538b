// Local stand-in for the Supabase backend of CampusConnect: one HTTP server on 127.0.0.1 serving
// rest/v1 (tables and rpc), auth/v1, storage/v1, functions/v1 and the realtime websocket, all
// computed from the PostgreSQL database that start.sh prepares.

const http = require('http');
const crypto = require('crypto');
const pg = require('pg');
const { WebSocketServer } = require('ws');
const rest = require('./rest');
const { HttpError } = rest;

const PORT = Number(process.env.STANDIN_PORT || 54321);
const DB = {
    host: '127.0.0.1',
    port: 5432,
    database: 'campusconnect',
    user: 'campus',
    password: 'campus',
    options: '-c TimeZone=UTC',
};
const JWT_SECRET = 'campusconnect-local-standin-secret';
const TOKEN_TTL = 30 * 24 * 3600;
const pool = new pg.Pool(DB);

// ── Replies ─────────────────────────────────────────────────

// PostgreSQL drops trailing zeros of the fraction; the client sends timestamps back as cursors,
// so every one leaves with six fraction digits.
const TS = /^(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d)(?:\.(\d{1,6}))?([+-]\d\d:\d\d)$/;
function fixTimes(v) {
    if (typeof v === 'string') {
        const m = TS.exec(v);
        return m ? `${m[1]}.${(m[2] || '').padEnd(6, '0')}${m[3]}` : v;
    }
    if (v && typeof v === 'object') for (const k of Object.keys(v)) v[k] = fixTimes(v[k]);
    return v;
}

function send(res, status, body, headers = {}) {
    if (body === null || body === undefined) { res.writeHead(status, headers); return res.end(); }
    if (Buffer.isBuffer(body)) { res.writeHead(status, headers); return res.end(body); }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
    res.end(JSON.stringify(fixTimes(body)));
}

/** PostgreSQL errors as PostgREST answers them. */
function pgStatus(e) {
    if (e.status) return e.status;
    if (e.code === '23505' || e.code === '23503') return 409;
    return e.code || e instanceof SyntaxError ? 400 : 500;
}

// ── Identity: HS256 tokens with sub = user id ───────────────

const b64 = obj => Buffer.from(JSON.stringify(obj)).toString('base64url');
const hmac = data => crypto.createHmac('sha256', JWT_SECRET).update(data).digest('base64url');

function signToken(user) {
    const body = b64({ alg: 'HS256', typ: 'JWT' }) + '.' + b64({ sub: user.id, exp: Date.now() / 1000 + TOKEN_TTL });
    return body + '.' + hmac(body);
}

/** The user id of a valid Bearer token; anything else (anon key, "null", expired) is anon = null. */
function userOf(req) {
    const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const [h, p, s] = m ? m[1].split('.') : [];
    if (!s || hmac(h + '.' + p) !== s) return null;
    const claims = JSON.parse(Buffer.from(p, 'base64url'));
    return claims.exp > Date.now() / 1000 ? claims.sub : null;
}

function needUser(req) {
    const id = userOf(req);
    if (!id) throw new HttpError(401, 'permission denied: a signed-in user is required', '42501');
    return id;
}

// ── auth/v1 ─────────────────────────────────────────────────

function hashPassword(password) {
    const salt = crypto.randomBytes(16).toString('hex');
    return salt + ':' + crypto.scryptSync(password, salt, 32).toString('hex');
}

function passwordMatches(password, stored) {
    const [salt, hash] = stored.split(':');
    return crypto.timingSafeEqual(crypto.scryptSync(password, salt, 32), Buffer.from(hash, 'hex'));
}

const USER_SQL = `SELECT a.id, a.email, a.password_hash, p.name, p.role
    FROM auth.accounts a LEFT JOIN profiles p ON p.id = a.id`;

const userJson = u => ({ id: u.id, email: u.email, user_metadata: { name: u.name, role: u.role } });

function session(u) {
    return { access_token: signToken(u), user: userJson(u) };
}

const userById = async id => (await pool.query(`${USER_SQL} WHERE a.id = $1`, [id])).rows[0];

async function auth(req, res, path, query, body) {
    if (req.method === 'POST' && path === 'signup') {
        const data = body.data || {};
        try {
            const r = await pool.query(`WITH a AS (INSERT INTO auth.accounts (email, password_hash)
                    VALUES (lower($1), $2) RETURNING id)
                INSERT INTO profiles (id, name, role) SELECT id, $3, coalesce($4, 'student') FROM a RETURNING id`,
                [body.email, hashPassword(String(body.password)), data.name, data.role]);
            return send(res, 200, session(await userById(r.rows[0].id)));
        } catch (e) {
            if (e.code !== '23505') throw e;
            return send(res, 422, { code: 422, error_code: 'user_already_exists', msg: 'User already registered' });
        }
    }
    if (req.method === 'POST' && path === 'token' && query.get('grant_type') === 'password') {
        const u = (await pool.query(`${USER_SQL} WHERE a.email = lower($1)`, [body.email])).rows[0];
        if (!u || !passwordMatches(String(body.password), u.password_hash)) {
            return send(res, 400, { error: 'invalid_grant', error_description: 'Invalid login credentials' });
        }
        return send(res, 200, session(u));
    }
    send(res, 404, { code: 404, msg: 'not found' });
}

// ── rest/v1/rpc/<fn> ────────────────────────────────────────

/** Calls the SQL function with the body's keys as named arguments (absent ones take their defaults). */
async function rpc(req, fn, body) {
    const f = (await pool.query(`SELECT p.proargnames AS names, p.provolatile AS vol,
            p.prorettype = 'void'::regtype AS void,
            ARRAY(SELECT format_type(t, NULL) FROM unnest(p.proargtypes) WITH ORDINALITY x(t, i) ORDER BY i) AS types
        FROM pg_proc p WHERE p.pronamespace = 'public'::regnamespace AND p.proname = $1`, [fn])).rows[0];
    if (!f) throw new HttpError(404, `Could not find the function public.${fn}`, 'PGRST202');
    // Functions that change data need a signed-in user.
    if (f.vol === 'v') needUser(req);
    const P = [], args = Object.entries(body || {}).filter(([, v]) => v !== null).map(([k, v]) => {
        const i = (f.names || []).indexOf(k);
        if (i < 0) throw new HttpError(404, `Could not find the function public.${fn}(${k})`, 'PGRST202');
        P.push(typeof v === 'object' ? JSON.stringify(v) : String(v));
        return `${k} => $${P.length}::${f.types[i]}`;
    });
    const call = `public.${fn}(${args.join(', ')})`;
    if (f.void) { await pool.query(`SELECT ${call}`, P); return null; }
    return (await pool.query(`SELECT to_jsonb(${call}) AS r`, P)).rows[0].r;
}

// ── storage/v1 ──────────────────────────────────────────────

async function storage(req, res, path, raw) {
    const pub = /^object\/public\/([^/]+)\/(.+)$/.exec(path);
    if (req.method === 'GET' && pub) {
        const o = (await pool.query('SELECT content_type, data FROM storage.objects WHERE bucket = $1 AND path = $2',
            [pub[1], pub[2]])).rows[0];
        if (!o) return send(res, 404, { statusCode: '404', error: 'not_found', message: 'Object not found' });
        return send(res, 200, o.data, { 'Content-Type': o.content_type || 'application/octet-stream' });
    }
    const up = /^object\/([^/]+)\/(.+)$/.exec(path);
    if (req.method === 'POST' && up) {
        needUser(req);
        const r = await pool.query(`INSERT INTO storage.objects (bucket, path, content_type, data) VALUES ($1, $2, $3, $4)
            ON CONFLICT (bucket, path) DO NOTHING RETURNING path`, [up[1], up[2], req.headers['content-type'], raw]);
        if (!r.rowCount) return send(res, 409, { statusCode: '409', error: 'Duplicate', message: 'The resource already exists' });
        return send(res, 200, { Key: `${up[1]}/${up[2]}` });
    }
    send(res, 404, { statusCode: '404', error: 'not_found', message: 'Not found' });
}

// ── functions/v1: moderation stand-in that approves the row ─

const MODERATION = {
    moderatePost: { table: 'posts', column: 'status', key: 'postId' },
    moderateHub: { table: 'resources', column: 'status', key: 'resourceId' },
    moderateLostFound: { table: 'lost_found_posts', column: 'moderation_status', key: 'postId' },
};

async function moderate(req, res, name, body) {
    const m = MODERATION[name];
    if (!m) return send(res, 404, { error: `function ${name} not found` });
    if (name !== 'moderatePost') needUser(req);
    const r = await pool.query(`UPDATE ${m.table} SET ${m.column} = 'approved' WHERE id = $1 RETURNING *`, [body[m.key]]);
    if (!r.rowCount) return send(res, 404, { error: `no ${m.table} row with id ${body[m.key]}` });
    if (name === 'moderatePost') {
        // The author's contribution counters follow their approved posts (10 points each).
        await pool.query(`UPDATE profiles SET total_uploads = n, contribution_points = 10 * n
            FROM (SELECT count(*) AS n FROM posts WHERE user_id = $1 AND status = 'approved') c WHERE id = $1`,
            [r.rows[0].user_id]);
    }
    send(res, 200, { status: 'approved' });
}

// ── HTTP ────────────────────────────────────────────────────

/** Query pairs in order; `+` stays a plus sign (timestamps carry +00:00). */
function queryPairs(search) {
    return search.replace(/^\?/, '').split('&').filter(Boolean).map(kv => {
        const i = kv.indexOf('=');
        return i < 0 ? [decodeURIComponent(kv), ''] : [decodeURIComponent(kv.slice(0, i)), decodeURIComponent(kv.slice(i + 1))];
    });
}

const server = http.createServer(async (req, res) => {
    const chunks = [];
    for await (const c of req) chunks.push(c);
    const raw = Buffer.concat(chunks);
    try {
        const url = new URL(req.url, 'http://localhost');
        const path = decodeURIComponent(url.pathname).replace(/^\/+/, '');
        let m;
        if ((m = /^storage\/v1\/(.*)$/.exec(path))) return await storage(req, res, m[1], raw);
        const body = raw.length ? JSON.parse(raw.toString('utf8')) : {};
        if ((m = /^auth\/v1\/(\w+)$/.exec(path))) return await auth(req, res, m[1], url.searchParams, body);
        if ((m = /^functions\/v1\/(\w+)$/.exec(path)) && req.method === 'POST') return await moderate(req, res, m[1], body);
        if ((m = /^rest\/v1\/rpc\/(\w+)$/.exec(path)) && req.method === 'POST') {
            const r = await rpc(req, m[1], body);
            return send(res, r === null ? 204 : 200, r);
        }
        if ((m = /^rest\/v1\/(\w+)$/.exec(path))) {
            if (req.method !== 'GET') needUser(req);
            const r = await rest.handle(pool, req.method, m[1], queryPairs(url.search), raw.length ? body : null,
                req.headers.prefer || '');
            return send(res, r.status, r.body, r.headers);
        }
        send(res, 404, { message: `no route for ${req.method} /${path}` });
    } catch (e) {
        const status = pgStatus(e);
        if (status >= 500) console.error(e);
        send(res, status, { code: e.code || null, message: e.message, details: e.detail || null, hint: e.hint || null });
    }
});

// ── Realtime: Phoenix-channel subset at /realtime/v1/websocket ──

const wss = new WebSocketServer({ noServer: true });
let subscriptionId = 0;

server.on('upgrade', (req, socket, head) => {
    if (!req.url.startsWith('/realtime/v1/websocket')) return socket.destroy();
    wss.handleUpgrade(req, socket, head, ws => {
        ws.subs = [];
        ws.on('message', data => {
            let f;
            try { f = JSON.parse(data); } catch { return; }
            let response = {};
            if (f.event === 'phx_join') {
                const changes = ((f.payload && f.payload.config && f.payload.config.postgres_changes) || [])
                    .map(c => ({ ...c, id: ++subscriptionId }));
                ws.subs.push(...changes.map(c => ({ ...c, topic: f.topic })));
                response = { postgres_changes: changes };
            }
            ws.send(JSON.stringify({ topic: f.topic, event: 'phx_reply', payload: { status: 'ok', response }, ref: f.ref }));
        });
    });
});

/** A join's filter is one `col=eq.value`. */
function matches(filter, record) {
    const m = /^(\w+)=eq\.(.*)$/.exec(filter);
    return !!m && record[m[1]] !== null && String(record[m[1]]) === m[2];
}

/** Inserts on notifications and messages arrive through the trigger's NOTIFY (REST and RPC alike). */
function pushInsert({ table, record }) {
    for (const ws of wss.clients) {
        const byTopic = {};
        for (const s of ws.subs) {
            if (s.table === table && matches(s.filter, record)) (byTopic[s.topic] ||= []).push(s.id);
        }
        for (const [topic, ids] of Object.entries(byTopic)) {
            ws.send(JSON.stringify({ topic, event: 'postgres_changes', ref: null, payload: {
                data: { schema: 'public', table, type: 'INSERT', commit_timestamp: new Date().toISOString(), record },
                ids } }));
        }
    }
}

(async () => {
    await rest.loadCatalog(pool);
    const listener = new pg.Client(DB);
    await listener.connect();
    listener.on('notification', n => pushInsert(fixTimes(JSON.parse(n.payload))));
    await listener.query('LISTEN standin_insert');
    server.listen(PORT, '127.0.0.1', () => console.log(`Supabase stand-in listening on http://127.0.0.1:${PORT}/`));
})().catch(e => { console.error(e); process.exit(1); });

// Local stand-in for the Supabase backend: PostgREST-style rest/v1/<table> requests translated to
// parameterised SQL. Identifiers are checked against the catalog and quoted; values are bound.

const catalog = { cols: {}, fks: [] };

/** Reads the tables, columns and foreign keys of schema public. */
async function loadCatalog(db) {
    const cols = await db.query(`SELECT table_name AS t, column_name AS c, udt_name AS u
        FROM information_schema.columns WHERE table_schema = 'public' ORDER BY ordinal_position`);
    for (const r of cols.rows) (catalog.cols[r.t] ||= {})[r.c] = r.u;
    const keys = await db.query(`SELECT tc.table_name AS t, kcu.column_name AS c, ccu.table_name AS rt,
            ccu.column_name AS rc
        FROM information_schema.table_constraints tc
        JOIN information_schema.key_column_usage kcu
          ON kcu.constraint_schema = tc.constraint_schema AND kcu.constraint_name = tc.constraint_name
        JOIN information_schema.constraint_column_usage ccu
          ON ccu.constraint_schema = tc.constraint_schema AND ccu.constraint_name = tc.constraint_name
        WHERE tc.table_schema = 'public' AND tc.constraint_type = 'FOREIGN KEY'`);
    for (const r of keys.rows) catalog.fks.push({ table: r.t, col: r.c, ref: r.rt, refCol: r.rc });
}

class HttpError extends Error {
    constructor(status, message, code = 'PGRST100') { super(message); this.status = status; this.code = code; }
}
const bad = (msg, code) => new HttpError(400, msg, code);
const q = id => '"' + id.replace(/"/g, '""') + '"';
const lit = s => "'" + s.replace(/'/g, "''") + "'";

function table(t) {
    if (!catalog.cols[t]) throw new HttpError(404, `relation "public.${t}" does not exist`, '42P01');
    return t;
}
/** The column's type name (udt), or 400 when the table has no such column. */
function colType(t, c) {
    const u = catalog.cols[t][c];
    if (!u) throw bad(`Could not find the '${c}' column of '${t}'`, 'PGRST204');
    return u;
}

/** Splits on top-level commas, keeping double-quoted parts (with \" and \\ escapes) and parentheses whole. */
function splitTop(s) {
    const out = []; let cur = '', depth = 0, quoted = false;
    for (let i = 0; i < s.length; i++) {
        const ch = s[i];
        if (quoted && ch === '\\') { cur += ch + s[++i]; continue; }
        if (ch === '"') quoted = !quoted;
        else if (!quoted && ch === '(') depth++;
        else if (!quoted && ch === ')') depth--;
        else if (!quoted && !depth && ch === ',') { out.push(cur); cur = ''; continue; }
        cur += ch;
    }
    if (cur !== '') out.push(cur);
    return out;
}
const unquote = v => /^".*"$/s.test(v) ? v.slice(1, -1).replace(/\\(.)/g, '$1') : v;

/** Adds value v to params P and returns its placeholder. */
const bind = (P, v) => { P.push(v); return '$' + P.length; };

/** One filter `col=op.value` on table t (alias a) as SQL. */
function cond(t, a, col, v, P) {
    const ty = colType(t, col), c = `${a}.${q(col)}`;
    const m = /^(eq|gt|lt|ilike|in|is)\.(.*)$/s.exec(v);
    if (!m) throw bad(`failed to parse filter (${v})`);
    const [, op, val] = m;
    if (op === 'is') {
        if (val !== 'null') throw bad(`failed to parse filter (${v})`);
        return `${c} IS NULL`;
    }
    if (op === 'in') {
        const list = splitTop(val.replace(/^\((.*)\)$/s, '$1')).map(unquote);
        return list.length ? `${c} = ANY(${bind(P, list)}::${q(ty)}[])` : 'false';
    }
    if (op === 'ilike') return `${c}::text ILIKE ${bind(P, unquote(val).replace(/\*/g, '%'))}`;
    return `${c} ${{ eq: '=', gt: '>', lt: '<' }[op]} ${bind(P, unquote(val))}::${q(ty)}`;
}

/** `or=(col.op.value,...)` as SQL. */
function orCond(t, a, v, P) {
    const parts = splitTop(v.replace(/^\((.*)\)$/s, '$1')).map(p => {
        const i = p.indexOf('.');
        if (i < 0) throw bad(`failed to parse logic tree (${v})`);
        return cond(t, a, p.slice(0, i), p.slice(i + 1), P);
    });
    return '(' + parts.join(' OR ') + ')';
}

/** `a,b:c,emb(x,y)` as [{alias, name, sub}]. */
function parseSelect(s) {
    return splitTop(s).map(item => {
        const m = /^\s*(?:(\w+):)?([\w*]+)(?:\((.*)\))?\s*$/s.exec(item);
        if (!m) throw bad(`failed to parse select parameter (${s})`);
        const [, alias, name, sub] = m;
        return { alias, name, sub: sub === undefined ? null : parseSelect(sub) };
    });
}

/** How table t reaches embed `name`: by one of t's FK columns, by a FK of t to that table, or by its FK to t. */
function relation(t, name) {
    const one = f => ({ t: f.ref, many: false, on: (a, b) => `${b}.${q(f.refCol)} = ${a}.${q(f.col)}` });
    let f = catalog.fks.find(f => f.table === t && f.col === name);
    if (f) return one(f);
    f = catalog.fks.find(f => f.table === t && f.ref === name);
    if (f) return one(f);
    f = catalog.fks.find(f => f.ref === t && f.table === name);
    if (f) return { t: name, many: true, on: (a, b) => `${b}.${q(f.col)} = ${a}.${q(f.refCol)}` };
    throw bad(`Could not find a relationship between '${t}' and '${name}' in the schema cache`, 'PGRST200');
}

/** The jsonb expression for one row of t (alias a) under select items. */
function rowJson(t, a, items, P, ctx) {
    const pairs = []; let star = false;
    for (const it of items) {
        if (!it.sub) {
            if (it.name === '*') star = true;
            else { colType(t, it.name); pairs.push(`${lit(it.alias || it.name)}, ${a}.${q(it.name)}`); }
            continue;
        }
        const rel = relation(t, it.name), key = it.alias || it.name;
        const b = 't' + (++ctx.n), w = rel.on(a, b);
        let expr;
        if (it.sub.length === 1 && it.sub[0].name === 'count' && !it.sub[0].sub) {
            expr = `jsonb_build_array(jsonb_build_object('count', (SELECT count(*) FROM ${q(rel.t)} ${b} WHERE ${w})))`;
        } else {
            const json = rowJson(rel.t, b, it.sub, P, ctx);
            expr = rel.many
                ? `coalesce((SELECT jsonb_agg(${json}) FROM ${q(rel.t)} ${b} WHERE ${w}), '[]')`
                : `(SELECT ${json} FROM ${q(rel.t)} ${b} WHERE ${w})`;
        }
        pairs.push(`${lit(key)}, ${expr}`);
    }
    const obj = pairs.length ? `jsonb_build_object(${pairs.join(', ')})` : null;
    if (star) return obj ? `to_jsonb(${a}) || ${obj}` : `to_jsonb(${a})`;
    return obj || `'{}'::jsonb`;
}

const RESERVED = new Set(['select', 'order', 'limit']);

/** The WHERE conditions from the query pairs. */
function whereOf(t, query, P) {
    const w = [];
    for (const [k, v] of query) {
        if (RESERVED.has(k)) continue;
        if (k === 'or') { w.push(orCond(t, 'a', v, P)); continue; }
        w.push(cond(t, 'a', k, v, P));
    }
    return w;
}

function toParam(v, ty) {
    if (v === null || v === undefined) return null;
    if (ty === 'json' || ty === 'jsonb') return JSON.stringify(v);
    if (Array.isArray(v) && ty.startsWith('_')) return v;
    return typeof v === 'object' ? JSON.stringify(v) : String(v);
}

const get1 = (query, k) => { const e = query.find(([key]) => key === k); return e && e[1]; };

/** Answers one rest/v1/<table> request: {status, body, headers}. */
async function handle(db, method, t, query, body, prefer) {
    table(t);
    const P = [], rep = /return=representation/.test(prefer);
    if (method === 'GET') {
        const w = whereOf(t, query, P);
        const json = rowJson(t, 'a', parseSelect(get1(query, 'select') || '*'), P, { n: 0 });
        let sql = `SELECT ${json} AS r FROM ${q(t)} a${w.length ? ' WHERE ' + w.join(' AND ') : ''}`;
        const order = get1(query, 'order');
        if (order) sql += ' ORDER BY ' + order.split(',').map(o => {
            const [c, ...mods] = o.split('.');
            colType(t, c);
            const dir = mods.map(m => ({ asc: 'ASC', desc: 'DESC' })[m]);
            if (dir.includes(undefined)) throw bad(`failed to parse order (${order})`);
            return `a.${q(c)} ${dir.join(' ')}`;
        }).join(', ');
        const whereParams = P.length, limit = get1(query, 'limit');
        const countSql = `SELECT count(*)::int AS n FROM (${sql}) s`;
        if (limit !== undefined) sql += ` LIMIT ${bind(P, limit)}`;
        const rows = (await db.query(`SELECT coalesce(jsonb_agg(s.r), '[]') AS body FROM (${sql}) s`, P)).rows[0].body;
        const total = /count=exact/.test(prefer)
            ? (await db.query(countSql, P.slice(0, whereParams))).rows[0].n : '*';
        const range = rows.length ? `0-${rows.length - 1}/${total}` : `*/${total}`;
        return { status: 200, body: rows, headers: { 'Content-Range': range } };
    }
    if (method === 'POST') {
        const rows = Array.isArray(body) ? body : [body];
        const keys = [...new Set(rows.flatMap(r => Object.keys(r)))];
        const types = keys.map(k => colType(t, k));
        const values = rows.map(r => '(' + keys.map((k, i) =>
            k in r ? `${bind(P, toParam(r[k], types[i]))}::${q(types[i])}` : 'DEFAULT').join(', ') + ')');
        const sql = `INSERT INTO ${q(t)} AS a (${keys.map(q).join(', ')}) VALUES ${values.join(', ')}`;
        const res = await db.query(sql + ' RETURNING to_jsonb(a) AS r', P);
        return { status: 201, body: rep ? res.rows.map(r => r.r) : null };
    }
    if (method === 'PATCH' || method === 'DELETE') {
        let sql;
        if (method === 'PATCH') {
            const set = Object.entries(body).map(([k, v]) => {
                const ty = colType(t, k);
                return `${q(k)} = ${bind(P, toParam(v, ty))}::${q(ty)}`;
            });
            sql = `UPDATE ${q(t)} AS a SET ${set.join(', ')}`;
        } else sql = `DELETE FROM ${q(t)} AS a`;
        const w = whereOf(t, query, P);
        if (w.length) sql += ' WHERE ' + w.join(' AND ');
        const res = await db.query(sql + ' RETURNING to_jsonb(a) AS r', P);
        return rep ? { status: 200, body: res.rows.map(r => r.r) } : { status: 204, body: null };
    }
    throw new HttpError(405, `method ${method} not allowed`, 'PGRST117');
}

module.exports = { loadCatalog, handle, HttpError };

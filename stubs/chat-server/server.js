// Stand-in for the chat service of the vendored chat SDK (im.crisp.client), which can't be
// reached from here. It serves, on 127.0.0.1 only:
//  - the settings REST routes SettingsRest calls (prelude, settings), from the settings a test
//    stored for the website (PUT /_stand-in/websites/:website/settings);
//  - the socket.io chat that ChatController talks to: session join (answered with the stored or a
//    new session), user and session updates (kept per session), messages (stored per session and
//    acknowledged, sent back as history on join), read marks, message edits, session states, bot
//    scenarios, push tokens, purge, upload URLs (the upload is PUT to the stand-in, which then
//    serves it), GIF and helpdesk searches (over what a test stored for the website);
//  - the image routes of AvatarUrlBuilder (a plain PNG of the asked size);
//  - GET /game/, the page GameFragment loads (a plain page that shows, not a game);
//  - routes for tests: GET /_stand-in/received (every request and socket event received, in
//    order), GET /_stand-in/sessions (what each session holds), POST
//    /_stand-in/sessions/:session/messages (an operator writes to the session), .../messages/:fp
//    (an operator edits a message), .../typing ({typing}: the operator starts or stops typing),
//    .../read (the operator reads the visitor's messages), PUT /_stand-in/websites/:website/gifs
//    and .../articles (what the GIF and helpdesk searches look in).
// Usage: node server.js <port>   (prints "listening <port>" once ready)
'use strict';

const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const { Server } = require('socket.io');

const port = parseInt(process.argv[2] || process.env.PORT || '0', 10);
const websites = new Map(); // website id -> { settings }
const sessions = new Map(); // session id -> session
const received = [];
const uploads = new Map(); // upload path -> { type, data }

function record(kind, event, websiteId, sessionId, data) {
  received.push({ kind, event, website_id: websiteId || null, session_id: sessionId || null, data: data === undefined ? null : data });
}

function website(id) {
  if (!websites.has(id)) websites.set(id, { settings: { settings: {}, plugins: {} }, timestamp: Date.now(), gifs: [], articles: [] });
  return websites.get(id);
}

function newSession(websiteId, tokenId) {
  const session = {
    session_id: 'session_' + crypto.randomUUID(), website_id: websiteId, token_id: tokenId || null,
    created: Date.now(), user: {}, data: {}, segments: [], events: [], messages: [], scenarios: [], push: null, visitor: null, state: {}
  };
  sessions.set(session.session_id, session);
  return session;
}

function findSession(websiteId, sessionId, tokenId) {
  const byId = sessionId && sessions.get(sessionId);
  if (byId && byId.website_id === websiteId) return byId;
  if (tokenId) {
    for (const session of sessions.values()) if (session.website_id === websiteId && session.token_id === tokenId) return session;
  }
  return null;
}

function joinedPayload(session) {
  const identified = Boolean(session.user.email || session.user.phone);
  return {
    session_id: session.session_id,
    state: { type: 'active', timestamp: session.created, feedback_enabled: false },
    session_info: { identity: identified ? false : 'default', feedback: 'default', game: null, window_disclaimer: false, new_messages: false },
    operators: website(session.website_id).settings.operators || []
  };
}

// ---- PNG of one colour, for the image routes ----
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const typeAndData = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(typeAndData));
  return Buffer.concat([len, typeAndData, crc]);
}
function png(width, height, rgb) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0); ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; ihdr[9] = 2; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0;
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
function clampSize(value, fallback) {
  const n = parseInt(value, 10);
  return Number.isFinite(n) && n > 0 ? Math.min(n, 512) : fallback;
}

// ---- HTTP ----
function send(res, status, body, type) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type || 'application/json', 'Content-Length': data.length });
  res.end(data);
}

function readRaw(req) {
  return new Promise((resolve) => {
    const parts = [];
    req.on('data', (d) => parts.push(d));
    req.on('end', () => resolve(Buffer.concat(parts)));
  });
}

function readBody(req) {
  return new Promise((resolve) => {
    readRaw(req).then((raw) => {
      const text = raw.toString('utf8');
      try { resolve(text ? JSON.parse(text) : null); } catch (e) { resolve(undefined); }
    });
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const path = url.pathname.replace(/\/+$/, '');
  let m;
  if (req.method === 'GET' && (m = path.match(/^\/client\/website\/([^/]+)\/prelude$/))) {
    const id = decodeURIComponent(m[1]);
    record('http', 'prelude', id, null, { t: url.searchParams.get('t') });
    const site = website(id);
    if (site.settings.socket_disabled) return send(res, 423, { error: 'socket_disabled' });
    return send(res, 200, { socket_url: 'http://127.0.0.1:' + server.address().port, timestamp: site.timestamp });
  }
  if (req.method === 'GET' && (m = path.match(/^\/client\/website\/([^/]+)\/settings$/))) {
    const id = decodeURIComponent(m[1]);
    record('http', 'settings', id, null, { t: url.searchParams.get('t') });
    return send(res, 200, website(id).settings);
  }
  if (req.method === 'GET' && (m = path.match(/^\/avatar\/(operator|visitor|website)\/([^/]+)\/(\d+)$/))) {
    const size = clampSize(m[3], 64);
    return send(res, 200, png(size, size, [0x19, 0x72, 0xf5]), 'image/png');
  }
  if (req.method === 'GET' && path === '/process/resize') {
    return send(res, 200, png(clampSize(url.searchParams.get('width'), 64), clampSize(url.searchParams.get('height'), 64), [0x43, 0xa0, 0x47]), 'image/png');
  }
  if (req.method === 'GET' && path === '/process/original') {
    return send(res, 200, png(64, 64, [0xfb, 0x8c, 0x00]), 'image/png');
  }
  if (req.method === 'GET' && path === '/game') {
    return send(res, 200, Buffer.from('<!DOCTYPE html><html><body><h1>Game</h1><p>The chat stand-in\'s game page.</p></body></html>'), 'text/html');
  }
  if (req.method === 'PUT' && (m = path.match(/^\/_stand-in\/websites\/([^/]+)\/settings$/))) {
    const body = await readBody(req);
    if (!body || typeof body !== 'object') return send(res, 400, { error: 'json object expected' });
    const site = website(decodeURIComponent(m[1]));
    site.settings = body;
    site.timestamp = Date.now();
    return send(res, 200, { ok: true });
  }
  if (req.method === 'PUT' && (m = path.match(/^\/uploads\/([^/]+\/[^/]+)$/))) {
    if (!uploads.has(m[1])) return send(res, 403, { error: 'no_upload_url' });
    uploads.set(m[1], { type: req.headers['content-type'] || 'application/octet-stream', data: await readRaw(req) });
    record('http', 'upload', null, null, { path: m[1], size: uploads.get(m[1]).data.length });
    return send(res, 200, { ok: true });
  }
  if (req.method === 'GET' && (m = path.match(/^\/uploads\/([^/]+\/[^/]+)$/))) {
    const upload = uploads.get(m[1]);
    if (!upload || !upload.data) return send(res, 404, { error: 'not_found' });
    return send(res, 200, upload.data, upload.type);
  }
  if (req.method === 'PUT' && (m = path.match(/^\/_stand-in\/websites\/([^/]+)\/(gifs|articles)$/))) {
    const body = await readBody(req);
    if (!Array.isArray(body)) return send(res, 400, { error: 'json array expected' });
    website(decodeURIComponent(m[1]))[m[2]] = body;
    return send(res, 200, { ok: true });
  }
  if (req.method === 'POST' && (m = path.match(/^\/_stand-in\/sessions\/([^/]+)\/messages\/(\d+)$/))) {
    const session = sessions.get(decodeURIComponent(m[1]));
    const body = await readBody(req);
    const message = session && session.messages.find((msg) => String(msg.fingerprint) === m[2]);
    if (!message) return send(res, 404, { error: 'message_not_found' });
    if (!body || body.content === undefined) return send(res, 400, { error: 'content expected' });
    message.content = body.content;
    io.to(session.session_id).emit('message:updated', { fingerprint: message.fingerprint, content: message.content });
    return send(res, 200, message);
  }
  if (req.method === 'GET' && path === '/_stand-in/received') return send(res, 200, received);
  if (req.method === 'POST' && (m = path.match(/^\/_stand-in\/sessions\/([^/]+)\/typing$/))) {
    const session = sessions.get(decodeURIComponent(m[1]));
    const body = await readBody(req);
    if (!session) return send(res, 404, { error: 'session_not_found' });
    io.to(session.session_id).emit('message:compose', { type: body && body.typing ? 'start' : 'stop' });
    return send(res, 200, { ok: true });
  }
  if (req.method === 'POST' && (m = path.match(/^\/_stand-in\/sessions\/([^/]+)\/read$/))) {
    const session = sessions.get(decodeURIComponent(m[1]));
    if (!session) return send(res, 404, { error: 'session_not_found' });
    const fingerprints = session.messages.filter((message) => message.from === 'user').map((message) => message.fingerprint);
    for (const message of session.messages) if (message.from === 'user') message.read = true;
    io.to(session.session_id).emit('message:read:received', { fingerprints });
    return send(res, 200, { fingerprints });
  }
  if (req.method === 'GET' && path === '/_stand-in/sessions') return send(res, 200, Array.from(sessions.values()));
  if (req.method === 'POST' && (m = path.match(/^\/_stand-in\/sessions\/([^/]+)\/messages$/))) {
    const session = sessions.get(decodeURIComponent(m[1]));
    const body = await readBody(req);
    if (!session) return send(res, 404, { error: 'session_not_found' });
    if (!body || body.content === undefined) return send(res, 400, { error: 'content expected' });
    const message = {
      fingerprint: Date.now() * 100 + Math.floor(Math.random() * 64), from: 'operator', origin: 'chat',
      type: body.type || 'text', content: body.content, timestamp: Date.now(), read: false,
      user: { user_id: body.user_id || 'operator_1', nickname: body.nickname || 'Operator', type: 'participant' }
    };
    session.messages.push(message);
    io.to(session.session_id).emit('message:received', message);
    return send(res, 200, message);
  }
  send(res, 404, { error: 'not_found' });
});

// ---- socket.io chat ----
const io = new Server(server, { cors: { origin: false } });

io.on('connection', (socket) => {
  let session = null;
  const on = (event, handler) => socket.on(event, (data) => {
    record('socket', event, session ? session.website_id : data && data.website_id, session && session.session_id, data);
    handler(data || {});
  });

  on('session:join', (data) => {
    if (!data.website_id) return socket.emit('session:error', { reason: 'website_id_missing' });
    if (session) socket.leave(session.session_id);
    session = findSession(data.website_id, data.session_id, data.token_id) || newSession(data.website_id, data.token_id);
    session.visitor = data.visitor || null;
    session.notifications = data.notifications !== false;
    socket.join(session.session_id);
    socket.emit('session:joined', joinedPayload(session));
    socket.emit('message:history', { messages: session.messages });
  });

  const inSession = (handler) => (data) => session ? handler(data) : socket.emit('session:error', { reason: 'session_not_joined' });

  on('session:set_user', inSession((data) => { Object.assign(session.user, data); }));
  on('session:set_data', inSession((data) => { Object.assign(session.data, data.data || {}); }));
  on('session:set_segments', inSession((data) => {
    const segments = Array.isArray(data.segments) ? data.segments : [];
    session.segments = data.overwrite ? segments : Array.from(new Set(session.segments.concat(segments)));
  }));
  on('session:push_events', inSession((data) => { session.events.push(...(Array.isArray(data.events) ? data.events : [])); }));
  on('bot:scenario:run', inSession((data) => { session.scenarios.push(data.scenario); }));
  on('push:register', inSession((data) => { session.push = { token: data.token, platform: data.platform, enabled: data.enabled }; }));
  on('message:send', inSession((data) => {
    session.messages.push(data);
    socket.emit('message:acknowledge', { fingerprint: data.fingerprint });
  }));
  // The chat screen's events: messages seen, answers to pickers and fields, session state
  // (typing, scroll offset, contact channel, game and rating answers), upload URLs.
  on('message:read', inSession((data) => {
    const read = new Set(Array.isArray(data.fingerprints) ? data.fingerprints : []);
    for (const message of session.messages) if (read.has(message.fingerprint)) message.read = true;
  }));
  on('message:update', inSession((data) => {
    const message = session.messages.find((m) => m.fingerprint === data.fingerprint);
    if (message) message.content = data.content;
  }));
  on('session:set_state', inSession((data) => { session.state = Object.assign(session.state || {}, { [data.key]: data.value }); }));
  on('bucket:url:upload:generate', inSession((data) => {
    const file = data.file || {};
    const path = crypto.randomUUID() + '/' + encodeURIComponent(file.name || 'file');
    uploads.set(path, { type: file.type, data: null });
    const base = 'http://127.0.0.1:' + server.address().port + '/uploads/' + path;
    socket.emit('bucket:url:upload:generated', { id: data.id, signed: base, resource: base });
  }));
  const search = (items, query, fields) => {
    const q = String(query || '').toLowerCase();
    return items.filter((item) => fields.some((field) => String(item[field] || '').toLowerCase().includes(q)));
  };
  on('media:animation:search', inSession((data) => {
    const gifs = search(website(session.website_id).gifs, data.query, ['title', 'tags']);
    socket.emit('media:animation:listed', { query: data.query, results: gifs.map((gif) => ({ url: gif.url, type: gif.type || 'image/gif' })) });
  }));
  on('helpdesk:search', inSession((data) => {
    socket.emit('helpdesk:searched', { articles: search(website(session.website_id).articles, data.query, ['title', 'description']) });
  }));
  on('session:purge', inSession(() => {
    const id = session.session_id;
    sessions.delete(id);
    socket.leave(id);
    session = null;
    socket.emit('session:purged', { session_id: id });
  }));
});

server.listen(port, '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});

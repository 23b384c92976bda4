// Stands in for Facebook: the Graph API the app calls (me, me/friends, me/permissions, shares and
// app invites), its test-user API, the account signed in on the device, and the token check behind
// Parse's `facebook` auth adapter. Everything is kept in memory.
const express = require('express');

const READ = ['public_profile', 'email', 'user_friends', 'user_birthday', 'user_relationships',
  'user_relationship_details', 'user_location'];
const PROFILE = ['name', 'gender', 'birthday', 'relationship_status', 'email', 'interested_in', 'location'];
const DAY = 24 * 3600 * 1000;
// Ids keep growing across restarts, so a new test user never meets an old Parse user.
const users = new Map(), shares = [], invites = [];
let device = null, seq = Date.now();

const byToken = t => t && [...users.values()].find(u => u.access_token === t);
const list = v => (Array.isArray(v) ? v : String(v || '').split(',')).map(s => s.trim()).filter(Boolean);
const arg = (req, k) => req.query[k] ?? req.body?.[k];
const fail = (res, status, message, code = 190) =>
  res.status(status).json({ error: { message, type: 'OAuthException', code } });
const granted = u => [...u.permissions].map(permission => ({ permission, status: 'granted' }));
const session = u => ({ id: u.id, access_token: u.access_token, expires: u.expires,
  expiration_date: new Date(u.expires).toISOString(), permissions: [...u.permissions] });

function pick(req, u, fields) {
  const out = { id: u.id };
  for (const f of list(fields || 'id,name').map(f => f.split(/[.{]/)[0])) {
    if (f === 'picture') out.picture = { data: { url: `${req.protocol}://${req.get('host')}/graph/${u.id}/picture` } };
    else if (u.profile[f] !== undefined) out[f] = u.profile[f];
  }
  return out;
}

const r = express.Router();
r.use(express.json(), express.urlencoded({ extended: false }));

// Test users: POST /graph/{app-id}/accounts/test-users with the profile fields (JSON, form or query).
r.post('/:app/accounts/test-users', (req, res) => {
  const id = String(++seq), profile = {};
  for (const f of PROFILE) if (arg(req, f) !== undefined) profile[f] = arg(req, f);
  if (profile.interested_in !== undefined) profile.interested_in = list(profile.interested_in);
  if (typeof profile.location === 'string') profile.location = { name: profile.location };
  const u = { id, access_token: `token-${id}-${Math.random().toString(36).slice(2)}`, profile,
    expires: Date.now() + 60 * DAY, friends: new Set(),
    permissions: new Set(arg(req, 'permissions') ? list(arg(req, 'permissions')) : READ) };
  users.set(id, u);
  res.json({ id, access_token: u.access_token, ...profile });
});

r.post('/:id/friends/:other', (req, res) => {
  const a = users.get(req.params.id), b = users.get(req.params.other);
  if (!a || !b || a === b) return fail(res, 404, 'Unknown test user', 100);
  a.friends.add(b.id); b.friends.add(a.id);
  res.json({ success: true });
});

// The account signed in on the device (the Facebook app), read by the app's Facebook stand-in.
r.post('/device/login', (req, res) => {
  const u = users.get(String(arg(req, 'id')));
  if (!u) return fail(res, 404, 'Unknown test user', 100);
  device = u.id;
  res.json(session(u));
});
r.get('/device/session', (req, res) =>
  (device ? res.json(session(users.get(device))) : fail(res, 404, 'No account is signed in on the device', 102)));
r.post('/device/logout', (req, res) => { device = null; res.json({ success: true }); });

// Records for tests.
r.get('/test/shares', (req, res) => res.json({ data: shares }));
r.get('/test/invites', (req, res) => res.json({ data: invites }));

r.use('/me', (req, res, next) => {
  req.me = byToken(arg(req, 'access_token'));
  if (!req.me) return fail(res, 400, 'Invalid OAuth access token.');
  next();
});
r.get('/me', (req, res) => res.json(pick(req, req.me, req.query.fields)));
r.get('/me/friends', (req, res) => {
  const all = [...req.me.friends].map(id => pick(req, users.get(id), req.query.fields));
  const limit = parseInt(req.query.limit, 10);
  res.json({ data: limit > 0 ? all.slice(0, limit) : all, summary: { total_count: all.length } });
});
r.get('/me/permissions', (req, res) => res.json({ data: granted(req.me) }));
r.post('/me/permissions', (req, res) => {
  list(arg(req, 'permissions') || arg(req, 'permission')).forEach(p => req.me.permissions.add(p));
  res.json({ success: true, data: granted(req.me) });
});
const record = store => (req, res) => {
  const { access_token, ...content } = { ...req.query, ...req.body };
  const item = { id: `${req.me.id}_${store.length + 1}`, from: req.me.id, content, created_time: new Date().toISOString() };
  store.push(item);
  res.json({ id: item.id });
};
r.post('/me/feed', record(shares));
r.post('/me/invites', record(invites));

// Parse auth adapter: the token must belong to the id.
const facebookAuth = {
  validateAppId: () => Promise.resolve(),
  validateAuthData(authData) {
    const u = byToken(authData && authData.access_token);
    if (u && u.id === String(authData.id)) return Promise.resolve();
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
  },
};

module.exports = { router: r, facebookAuth };

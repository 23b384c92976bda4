// Stands in for the app's hosted backend (Parse, with its cloud code and device push services), for
// Facebook's Graph API and for Google Maps web services: one process on 127.0.0.1:1337.
const path = require('path');
// Parse Server's logs and uploaded files are written under the working folder: target/.
const TARGET = path.join(__dirname, '..', '..', 'target');
require('fs').mkdirSync(TARGET, { recursive: true });
process.chdir(TARGET);
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const graph = require('./graph');
const maps = require('./maps');

const PORT = 1337, HOST = '127.0.0.1';
const APP_ID = 'YOUR_PARSE_APPLICATION_ID', CLIENT_KEY = 'YOUR_PARSE_CLIENT_KEY';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'standin-master-key';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/parse';
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==', 'base64');

// Pushes the app sends, kept for runs and tests; nothing is delivered.
const pushes = [];
const pushAdapter = { getValidPushTypes: () => ['android', 'ios'], send: () => Promise.resolve([]) };

// Fields the app queries with "does not exist" must exist as columns on PostgreSQL. Clients may
// read, write and add fields everywhere, as the app expects.
const SCHEMA = {
  _User: {},
  _Installation: { user: 'Pointer:_User' },
  Bar: { name: 'String', geoPoint: 'GeoPoint', profilePictureURL: 'String', pictures: 'Array', website: 'String',
    phoneNumber: 'String' },
  Hop: { user: 'Pointer:_User', bar: 'Pointer:Bar', endedAt: 'Date', availableToChat: 'Boolean' },
  BestPerDay: { bar: 'Pointer:Bar', dayOfTheWeek: 'Number', total: 'Number' },
  Chat: { userSent: 'Pointer:_User', userReceived: 'Pointer:_User', hop: 'Pointer:Hop', accepted: 'Boolean',
    cancelled: 'Boolean', endedAt: 'Date' },
  Plan: { user: 'Pointer:_User', bar: 'Pointer:Bar', hop: 'Pointer:Hop' },
};
const OPEN = Object.fromEntries(['find', 'get', 'count', 'create', 'update', 'delete', 'addField']
  .map(k => [k, { '*': true }]).concat([['protectedFields', { '*': [] }]]));

async function ensureSchema(className, fields) {
  const s = new Parse.Schema(className);
  const have = await s.get().then(r => r.fields, () => null);
  for (const [name, t] of Object.entries(fields)) {
    const [type, targetClass] = t.split(':');
    if (!have || !have[name]) s.addField(name, type, { targetClass });
  }
  s.setCLP(OPEN);
  await (have ? s.update() : s.save());
}

const BARS = [
  ['Taberna del Sol', 40.4170, -3.7030, '+34 910 000 001'],
  ['Cerveceria Plaza Mayor', 40.4155, -3.7074, '+34 910 000 002'],
  ['Bar La Latina', 40.4121, -3.7089, '+34 910 000 003'],
  ['El Rincon de Huertas', 40.4143, -3.6992, '+34 910 000 004'],
  ['Bar Barceloneta', 41.3809, 2.1894, '+34 930 000 005'],
];

async function seed(base) {
  for (const [className, fields] of Object.entries(SCHEMA)) await ensureSchema(className, fields);
  for (const [name, lat, lng, phoneNumber] of BARS) {
    if (await new Parse.Query('Bar').equalTo('name', name).first({ useMasterKey: true })) continue;
    const slug = name.toLowerCase().replace(/\W+/g, '-');
    await new Parse.Object('Bar', { name, geoPoint: new Parse.GeoPoint(lat, lng), phoneNumber,
      profilePictureURL: `${base}/pictures/${slug}.png`, pictures: [`${base}/pictures/${slug}-1.png`],
      website: `http://www.example.com/${slug}` }).save(null, { useMasterKey: true });
  }
}

async function main() {
  const base = `http://${HOST}:${PORT}`;
  const api = new ParseServer({
    appId: APP_ID, clientKey: CLIENT_KEY, masterKey: MASTER_KEY, databaseURI: DATABASE_URI,
    serverURL: `${base}/parse`, publicServerURL: `${base}/parse`, cloud: path.join(__dirname, 'cloud.js'),
    allowClientClassCreation: true, enforcePrivateUsers: false,
    fileUpload: { fileExtensions: ['.*'] }, filesAdapter: new FSFilesAdapter(),
    push: { adapter: pushAdapter },
    auth: { facebook: { module: graph.facebookAuth } },
    logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
  });
  await api.start();

  const app = express();
  // Client push, as the hosted backend allowed: a push with the client key is sent with the master
  // key, and every accepted push is recorded.
  app.post('/parse/push', (req, res, next) => {
    if (req.get('X-Parse-Client-Key') === CLIENT_KEY) req.headers['x-parse-master-key'] = MASTER_KEY;
    res.on('finish', () => {
      if (res.statusCode < 300) pushes.push({ where: req.body?.where, data: req.body?.data,
        channels: req.body?.channels, at: new Date().toISOString() });
    });
    next();
  });
  app.use('/parse', api.app);
  app.get('/pushes', (req, res) => res.json(pushes));
  app.get(['/graph/:id/picture', '/pictures/:name'], (req, res) => res.type('png').send(PNG));
  app.use('/graph', graph.router);
  app.use('/maps/api', maps);

  await seed(base);
  app.listen(PORT, HOST, () => console.log(`stand-in backend on ${base}`));
}

main().catch(e => { console.error(e); process.exit(1); });

// Stands in for the hosted backend's cloud code: the functions the app calls (getNearby,
// searchBar, searchCity, addAsFriends, removeFriends) and the BestPerDay totals it reads but never
// writes. Written from the app's callers.
const places = require('./places.json');

const master = { useMasterKey: true };
const ATTRIBUTIONS = ['Bar listings by the stand-in backend'];
const point = p => new Parse.GeoPoint(parseFloat(p.latitude), parseFloat(p.longitude));
const ids = v => (Array.isArray(v) ? v : [v]).filter(Boolean).map(String);
const escape = s => String(s).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');

// Bars as Parse objects of class Bar, and the open hops at them with their bar and user included.
async function withHops(bars) {
  const hops = bars.length === 0 ? [] : await new Parse.Query('Hop').containedIn('bar', bars)
    .doesNotExist('endedAt').include(['bar', 'user']).limit(1000).find();
  return { bars, hops, html_attributions: ATTRIBUTIONS };
}

Parse.Cloud.define('getNearby', async ({ params }) => withHops(await new Parse.Query('Bar')
  .near('geoPoint', point(params)).limit(parseInt(params.max, 10) || 40).find()));

Parse.Cloud.define('searchBar', async ({ params }) => withHops(await new Parse.Query('Bar')
  .matches('name', escape(params.keyword || ''), 'i').near('geoPoint', point(params)).limit(40).find()));

Parse.Cloud.define('searchCity', ({ params }) => {
  const k = String(params.keyword || '').trim().toLowerCase();
  return places.filter(p => k && p.name.toLowerCase().includes(k))
    .map(p => ({ name: p.name, latitude: p.lat, longitude: p.lng }));
});

// Adds (or removes) each pair of users in each other's "friendsBarking" relation.
async function relate(pairs, op) {
  const users = await new Parse.Query(Parse.User).containedIn('objectId', [...new Set(pairs.flat())]).find(master);
  const byId = Object.fromEntries(users.map(u => [u.id, u]));
  for (const [a, b] of pairs) {
    if (!byId[a] || !byId[b] || a === b) continue;
    byId[a].relation('friendsBarking')[op](byId[b]);
    byId[b].relation('friendsBarking')[op](byId[a]);
  }
  await Parse.Object.saveAll(users, master);
  return true;
}

// {userId, friends: [ids]}: userId becomes a friend of each of them.
Parse.Cloud.define('addAsFriends', ({ params }) =>
  relate(ids(params.friends).map(f => [String(params.userId), f]), 'add'));

// {friends: [ids]}: every two of them stop being friends.
Parse.Cloud.define('removeFriends', ({ params }) => {
  const f = ids(params.friends);
  return relate(f.flatMap((a, i) => f.slice(i + 1).map(b => [a, b])), 'remove');
});

// Every new Hop counts one more for its bar on its weekday (0 = Sunday).
Parse.Cloud.afterSave('Hop', async ({ object, original }) => {
  if (original || !object.get('bar')) return;
  const day = (object.createdAt || new Date()).getDay();
  const row = await new Parse.Query('BestPerDay').equalTo('bar', object.get('bar'))
    .equalTo('dayOfTheWeek', day).first(master) || new Parse.Object('BestPerDay', { bar: object.get('bar'), dayOfTheWeek: day });
  row.increment('total');
  await row.save(null, master);
});

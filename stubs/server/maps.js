// Stands in for the Google Maps web services the app calls: reverse Geocoding (nearest place of
// places.json) and Directions (a straight line from origin to destination; no road routing).
const express = require('express');
const places = require('./places.json');

const parse = s => (s || '').split(',').map(Number);
const valid = p => p.length === 2 && p.every(Number.isFinite);

function nearest(lat, lng) {
  const d = p => (p.lat - lat) ** 2 + ((p.lng - lng) * Math.cos(lat * Math.PI / 180)) ** 2;
  return places.reduce((a, b) => (d(b) < d(a) ? b : a));
}

// Google's encoded polyline: deltas in 1e-5 degrees, zig-zag signed, 5-bit chunks + 63.
function encode(points) {
  let out = '', prev = [0, 0];
  for (const p of points) {
    const e = p.map(v => Math.round(v * 1e5));
    for (let i = 0; i < 2; i++) {
      let v = e[i] - prev[i];
      v = v < 0 ? ~(v << 1) : v << 1;
      while (v >= 0x20) { out += String.fromCharCode((0x20 | (v & 0x1f)) + 63); v >>= 5; }
      out += String.fromCharCode(v + 63);
    }
    prev = e;
  }
  return out;
}

const router = express.Router();

router.get('/geocode/json', (req, res) => {
  const ll = parse(req.query.latlng);
  if (!valid(ll)) return res.json({ results: [], status: 'INVALID_REQUEST' });
  const p = nearest(ll[0], ll[1]);
  res.json({
    status: 'OK',
    results: [{
      formatted_address: `${p.name}, ${p.country}`,
      address_components: [
        { long_name: p.name, short_name: p.name, types: ['locality', 'political'] },
        { long_name: p.country, short_name: p.countryCode, types: ['country', 'political'] },
      ],
      geometry: { location: { lat: p.lat, lng: p.lng } },
      types: ['locality', 'political'],
    }],
  });
});

router.get('/directions/json', (req, res) => {
  const o = parse(req.query.origin), d = parse(req.query.destination);
  if (!valid(o) || !valid(d)) return res.json({ routes: [], status: 'INVALID_REQUEST' });
  res.json({ status: 'OK', routes: [{ overview_polyline: { points: encode([o, d]) } }] });
});

module.exports = router;

// Stand-in for the app's server (it can't be had): answers the calls of common.DBA and serves the
// clinic icons, computing every answer from seed.json, loaded afresh into memory at each start.
// Usage: node stubs/server/server.js PORT   (listens on 127.0.0.1:PORT)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const OK = (extra) => Object.assign({ ret: 'OK' }, extra);
const NG = { ret: 'NG' };

const userOf = (p) => db.users.find((u) => u.user_id === Number(p.user_id));
const clinicOf = (id) => db.clinics.find((c) => c.clinic_id === Number(id));
const mine = (u, p) => (u && u.clinics.includes(Number(p.clinic_id)) ? u : null);
const stamp = (date, time) => date + ' ' + time;
const unread = (u, clinicId) =>
  db.news.filter((n) => n.clinic_id === clinicId && !u.read_news.includes(n.news_id)).length;

function now() {
  const d = new Date();
  const pad = (n) => String(n).padStart(2, '0');
  return stamp(`${d.getFullYear()}/${pad(d.getMonth() + 1)}/${pad(d.getDate())}`, `${pad(d.getHours())}:${pad(d.getMinutes())}`);
}

// clinics in kana order, one group per name_idx_kana
function groups(clinics, row) {
  const sorted = clinics.slice().sort((a, b) => a.name_idx - b.name_idx || a.name_kana.localeCompare(b.name_kana));
  const out = [];
  for (const c of sorted) {
    const last = out[out.length - 1];
    if (last && last.kana === c.name_idx_kana) last.rows.push(row(c));
    else out.push({ kana: c.name_idx_kana, rows: [row(c)] });
  }
  return out.map((g) => g.rows);
}

const api = {
  login(p) {
    const u = db.users.find((x) => x.mail === p.mail && x.pwd === p.pwd);
    if (!u) return NG;
    u.regid = p.regid || '';
    return OK({ data: { user_id: u.user_id, mail: u.mail, pwd: u.pwd } });
  },
  my_clinic(p) {
    const u = userOf(p);
    if (!u) return NG;
    return OK({ data: groups(u.clinics.map(clinicOf), (c) => ({
      clinic_id: c.clinic_id, name: c.name, name_kana: c.name_kana, name_idx: c.name_idx,
      name_idx_kana: c.name_idx_kana, url: c.url, badge: unread(u, c.clinic_id), img: c.img })) });
  },
  add_search(p) {
    const u = userOf(p);
    if (!u) return NG;
    return OK({ data: groups(db.clinics.filter((c) => !u.clinics.includes(c.clinic_id)), (c) => ({
      clinic_id: String(c.clinic_id), name: c.name, name_kana: c.name_kana, name_idx: String(c.name_idx),
      name_idx_kana: c.name_idx_kana, url: c.url, img: c.img })) });
  },
  add_my_clinic(p) {
    const u = userOf(p);
    if (!u || !clinicOf(p.clinic_id) || mine(u, p)) return NG;
    u.clinics.push(Number(p.clinic_id));
    return OK();
  },
  del_my_clinic(p) {
    const u = mine(userOf(p), p);
    if (!u) return NG;
    u.clinics = u.clinics.filter((id) => id !== Number(p.clinic_id));
    return OK();
  },
  update_my_data(p) {
    const u = userOf(p);
    if (!u || !p.mail) return NG;
    u.mail = p.mail;
    if (p.pass) u.pwd = p.pass;
    return OK();
  },
  next_reserve(p) {
    const u = mine(userOf(p), p);
    if (!u) return NG;
    const next = db.reserves
      .filter((r) => r.user_id === u.user_id && r.clinic_id === Number(p.clinic_id)
        && stamp(r.reserve_date, r.reserve_time) >= now())
      .sort((a, b) => stamp(a.reserve_date, a.reserve_time).localeCompare(stamp(b.reserve_date, b.reserve_time)))[0];
    const shop = next ? db.shops.find((s) => s.shop_id === next.shop_id) : null;
    return OK({ data: { user_name: u.user_name, medical_no: u.cards[p.clinic_id] || '',
      shop_name: shop ? shop.name : '', reserve_date: next ? next.reserve_date : '',
      reserve_time: next ? next.reserve_time : '' } });
  },
  point(p) {
    const u = mine(userOf(p), p);
    if (!u) return NG;
    const rows = db.points.filter((x) => x.user_id === u.user_id && x.clinic_id === Number(p.clinic_id))
      .sort((a, b) => stamp(b.point_day, b.point_time).localeCompare(stamp(a.point_day, a.point_time)));
    const days = [];
    for (const x of rows) {
      let day = days.find((d) => d.point_day === x.point_day);
      if (!day) days.push(day = { point_day: x.point_day, point_data: [] });
      day.point_data.push({ point_id: x.point_id, point: x.point, point_time: x.point_time, remarks: x.remarks });
    }
    return OK({ point_sum: rows.reduce((sum, x) => sum + x.point, 0), data: days });
  },
  reserve(p) {
    const u = mine(userOf(p), p);
    if (!u) return NG;
    return OK({ data: db.reserves.filter((r) => r.user_id === u.user_id && r.clinic_id === Number(p.clinic_id))
      .sort((a, b) => stamp(b.reserve_date, b.reserve_time).localeCompare(stamp(a.reserve_date, a.reserve_time)))
      .map((r) => ({ reserve_id: r.reserve_id, reserve_date: r.reserve_date, reserve_time: r.reserve_time,
        treatment: r.treatment, shop_name: db.shops.find((s) => s.shop_id === r.shop_id).name })) });
  },
  shop(p) {
    if (!clinicOf(p.clinic_id)) return NG;
    return OK({ data: db.shops.filter((s) => s.clinic_id === Number(p.clinic_id)).map((s) => {
      const { clinic_id, ...shop } = s;
      return shop;
    }) });
  },
  news(p) {
    const u = mine(userOf(p), p);
    if (!u) return NG;
    const news = db.news.filter((n) => n.clinic_id === Number(p.clinic_id))
      .sort((a, b) => b.news_date.localeCompare(a.news_date));
    for (const n of news) if (!u.read_news.includes(n.news_id)) u.read_news.push(n.news_id);
    return OK({ data: news.map((n) => {
      const { clinic_id, ...item } = n;
      return item;
    }) });
  },
};

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const icon = url.pathname.match(/^\/img\/c_icon\/([\w.-]+)$/);
  if (req.method === 'GET' && icon) {
    fs.readFile(path.join(__dirname, 'img', 'c_icon', icon[1]), (err, data) => {
      res.writeHead(err ? 404 : 200, { 'Content-Type': err ? 'text/plain' : 'image/png' });
      res.end(err ? 'not found' : data);
    });
    return;
  }
  const call = url.pathname.match(/^\/api\/(\w+)$/);
  if (req.method !== 'POST' || !call || !Object.prototype.hasOwnProperty.call(api, call[1])) {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('not found');
    return;
  }
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const params = Object.fromEntries(new URLSearchParams(body));
    const answer = api[call[1]](params);
    console.log(`${call[1]} ${JSON.stringify(params)} -> ${answer.ret}`);
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
});

server.listen(Number(process.argv[2]), '127.0.0.1', () => {
  console.log(`listening on 127.0.0.1:${server.address().port}`);
});

// Stand-in backend of the SFC app (README "Backend"): parse-server on PostgreSQL with the app's cloud
// code, its schema (schema.json), its Parse Config (parse-config.json), a small sample data set loaded into an empty database
// (sample-data.json), and plain files for the two other hosts the app reads: the maintenance config
// (/jason/config.json) and the store page that gives the latest version (/store/apps/details).
const path = require('path');
const fs = require('fs');
const express = require('express');
const { ParseServer } = require('parse-server');
const settings = require('./settings.json');
const pushAdapter = require('./push-adapter.js');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const serverURL = `http://${settings.host}:${settings.port}${settings.mountPath}`;

async function rest(method, route, body) {
  const res = await fetch(serverURL + route, {
    method,
    headers: { 'X-Parse-Application-Id': settings.appId, 'X-Parse-Master-Key': settings.masterKey, 'Content-Type': 'application/json' },
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${route}: ${JSON.stringify(json)}`);
  return json;
}

// Sample objects are named by "@name" and point to each other as {"@ref": "<name>"}; dates are
// {"@hoursFromNow": n}, so matches stay upcoming whenever the database is made.
function resolve(value, refs) {
  if (Array.isArray(value)) return value.map(v => resolve(v, refs));
  if (value && typeof value === 'object') {
    if (value['@ref']) {
      const target = refs[value['@ref']];
      if (!target) throw new Error('unknown @ref ' + value['@ref']);
      return { __type: 'Pointer', className: target.className, objectId: target.objectId };
    }
    if (value['@hoursFromNow'] !== undefined) {
      return { __type: 'Date', iso: new Date(Date.now() + value['@hoursFromNow'] * 3600e3).toISOString() };
    }
    return Object.fromEntries(Object.entries(value).map(([k, v]) => [k, resolve(v, refs)]));
  }
  return value;
}

// The fields the app queries, declared up front: PostgreSQL refuses a query on a column that no
// object has written yet (schema.json).
async function ensureSchema() {
  const schema = JSON.parse(fs.readFileSync(path.join(__dirname, 'schema.json'), 'utf8'));
  const existing = Object.fromEntries((await rest('GET', '/schemas')).results.map(c => [c.className, c.fields]));
  for (const [className, fields] of Object.entries(schema)) {
    const missing = Object.fromEntries(Object.entries(fields).filter(([name]) => !(existing[className] || {})[name]));
    if (!Object.keys(missing).length) continue;
    await rest(existing[className] ? 'PUT' : 'POST', `/schemas/${className}`, { className, fields: missing });
  }
}

async function loadSampleData() {
  const existing = await rest('GET', '/classes/Match?limit=1');
  if (existing.results.length) return;
  const sample = JSON.parse(fs.readFileSync(path.join(__dirname, 'sample-data.json'), 'utf8'));
  const refs = {};
  for (const { className, objects } of sample) {
    for (const { '@name': name, ...fields } of objects) {
      const created = await rest('POST', `/classes/${className}`, resolve(fields, refs));
      if (name) refs[name] = { className, objectId: created.objectId };
    }
  }
  console.log('sample data loaded');
}

async function main() {
  const server = new ParseServer({
    databaseURI: `postgres://postgres@127.0.0.1:${settings.pgPort}/${settings.database}`,
    appId: settings.appId,
    clientKey: settings.clientKey,
    masterKey: settings.masterKey,
    masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
    serverURL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    auth: { facebook: { module: require('./facebook-auth.js') } },
    push: { adapter: pushAdapter },
    // uploaded pictures (profile, chat) are kept as plain files under target/backend/files
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    enableAnonymousUsers: true,
    encodeParseObjectInCloudFunction: true,
    // the app lists and shows other users: their public fields are readable by everyone
    enforcePrivateUsers: false,
    logLevel: 'warn',
  });
  await server.start();

  const app = express();
  app.use(settings.mountPath, server.app);
  app.use('/jason', express.static(path.join(__dirname, 'public', 'jason')));
  app.use('/about', express.static(path.join(__dirname, 'public', 'about')));
  app.get('/store/apps/details', (req, res) => {
    const version = fs.readFileSync(path.join(__dirname, 'public', 'store-version.txt'), 'utf8').trim();
    res.type('html').send(`<!DOCTYPE html><html><body><div itemprop="softwareVersion"> ${version} </div></body></html>`);
  });
  app.get('/pushes/:installationId', (req, res) => res.json(pushAdapter.take(req.params.installationId)));
  let ready = false;
  app.get('/ready', (req, res) => res.status(ready ? 200 : 503).send(ready ? 'ok' : 'starting'));
  await new Promise(done => app.listen(settings.port, settings.host, done));

  await rest('PUT', '/config', { params: JSON.parse(fs.readFileSync(path.join(__dirname, 'parse-config.json'), 'utf8')) });
  await ensureSchema();
  await loadSampleData();
  ready = true;
  console.log(`parse-server ready at ${serverURL}`);
}

process.on('SIGTERM', () => process.exit(0));

main().catch(e => {
  console.error(e);
  process.exit(1);
});

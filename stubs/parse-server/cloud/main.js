// Cloud code of the SFC app's stand-in backend (parse-server): the functions that the app calls
// through LBParseCloud and the values the app reads that no client writes (searchString, fbid,
// ratings totals, the denormalised match fields, the Activity feed rows). Errors that the app shows
// go back as "SFCCloudCodeError-<text>".

const M = { useMasterKey: true };

function fail(text) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'SFCCloudCodeError-' + text);
}

// The same normalisation as LBStringUtils.stringForSearch: lower case, accents removed, trimmed.
function forSearch(...parts) {
  return parts.filter(p => p).join(' ').normalize('NFD').replace(/\p{M}+/gu, '')
    .toLowerCase().trim().replace(/\s+/g, ' ');
}

const user = id => Parse.User.createWithoutData(id);
const pseudo = u => (u && u.get('additional')) || '';
const ids = list => (list || []).map(o => o.id);
const has = (list, u) => ids(list).includes(u.id);
const without = (list, u) => (list || []).filter(o => o.id !== u.id);
const withUser = (list, u) => has(list, u) ? list : [...(list || []), u];

async function getEvent(eventId) {
  const event = await new Parse.Query('Event').include(['match', 'hostUser', 'venue']).get(eventId, M)
    .catch(() => fail('This event does not exist.'));
  if (event.get('hasBeenDeleted')) fail('This event has been cancelled.');
  return event;
}

function matchTitle(event) {
  const match = event.get('match');
  return match ? `${match.get('matchTeam1ShortName_en_US') || ''} - ${match.get('matchTeam2ShortName_en_US') || ''}` : '';
}

// ---- pushes: to every installation of a user (the push adapter keeps them for the device)
async function pushTo(users, type, alert, associatedValue, impactedClassNames) {
  const targets = users.filter(u => u && u.id);
  if (!targets.length) return;
  const where = new Parse.Query(Parse.Installation).containedIn('user', targets);
  await Parse.Push.send({ where, data: { type, alert, associatedValue, impactedClassNames } }, M);
}

// The stand-in push transport reaches a device by its installation, so that is its token:
// parse-server only pushes to installations that have one.
Parse.Cloud.beforeSave(Parse.Installation, req => {
  if (!req.object.get('deviceToken')) req.object.set('deviceToken', req.object.get('installationId'));
});

async function addActivity(actor, event, verb) {
  const match = event.get('match');
  const activity = new Parse.Object('Activity');
  activity.set('user', actor);
  activity.set('event', event);
  activity.set('teams', event.get('teams') || []);
  activity.set('text_en_US', `[b]${pseudo(actor)}[/b] ${verb.en} ${matchTitle(event)}`);
  activity.set('text_fr_FR', `[b]${pseudo(actor)}[/b] ${verb.fr} ${matchTitle(event)}`);
  const picture = actor.get('imgProfil');
  if (picture) activity.set('activityImageUrl', picture.url());
  else if (match && match.get('matchTeam1SmallPicture')) activity.set('activityImageUrl', match.get('matchTeam1SmallPicture').url());
  activity.setACL(new Parse.ACL({ '*': { read: true } }));
  await activity.save(null, M);
}

// ---- sign-in
Parse.Cloud.define('getUsername', async req => {
  const email = String(req.params.email || '').trim().toLowerCase();
  if (!email) fail('Please enter your e-mail address.');
  const privateData = await new Parse.Query('UserPrivateData').equalTo('email', email).first(M);
  const owner = privateData && await new Parse.Query(Parse.User).equalTo('userPrivateData', privateData).first(M);
  if (owner) return { username: owner.get('username'), isNew: false };
  return { username: 'sfc_' + require('crypto').randomBytes(8).toString('hex'), isNew: true };
});

Parse.Cloud.beforeSave('UserPrivateData', req => {
  if (req.object.get('email')) req.object.set('email', req.object.get('email').trim().toLowerCase());
});

Parse.Cloud.beforeSave(Parse.User, req => {
  const u = req.object;
  const facebook = (u.get('authData') || {}).facebook;
  if (facebook && facebook.id && u.get('fbid') !== facebook.id) u.set('fbid', facebook.id);
  if (u.dirty('additional')) u.set('searchString', forSearch(u.get('additional')));
});

Parse.Cloud.afterLogin(async req => {
  const u = req.object;
  const facebook = (u.get('authData') || {}).facebook;
  if (facebook && facebook.id && u.get('fbid') !== facebook.id) {
    u.set('fbid', facebook.id);
    await u.save(null, M);
  }
});

// ---- searchString and denormalised fields
for (const [cls, keys] of Object.entries({
  Team: ['name', 'shortName', 'city', 'country'], Competition: ['name', 'shortName'], TVChannel: ['name', 'shortName'],
  TVPackage: ['name'], Country: ['name'], Venue: ['name', 'localityAddress', 'address'],
})) {
  Parse.Cloud.beforeSave(cls, req => {
    req.object.set('searchString', forSearch(...keys.map(k => req.object.get(k))));
  });
}

Parse.Cloud.beforeSave('Match', async req => {
  const m = req.object;
  const [team1, team2, competition, tv1, tv2] = await Promise.all(['team1', 'team2', 'competition', 'TVChannel1', 'TVChannel2']
    .map(k => m.get(k) ? m.get(k).fetch(M) : null));
  for (const loc of ['en_US', 'fr_FR']) {
    for (const [n, team] of [[1, team1], [2, team2]]) {
      if (!team) continue;
      m.set(`matchTeam${n}LongName_${loc}`, team.get('name'));
      m.set(`matchTeam${n}ShortName_${loc}`, team.get('shortName') || team.get('name'));
    }
    if (competition) {
      m.set(`matchCompetitionName_${loc}`, competition.get('name'));
      m.set(`matchCompetitionShortName_${loc}`, competition.get('shortName') || competition.get('name'));
    }
  }
  for (const [n, team] of [[1, team1], [2, team2]]) {
    if (team && team.get('mainPicture')) m.set(`matchTeam${n}SmallPicture`, team.get('mainPicture'));
  }
  if (competition && competition.get('color')) m.set('matchCompetitionBgColor', competition.get('color'));
  for (const [n, tv] of [[1, tv1], [2, tv2]]) {
    if (!tv) continue;
    m.set(`matchTvChannel${n}Name`, tv.get('name'));
    m.set(`matchTvChannel${n}ShortName`, tv.get('shortName') || tv.get('name'));
  }
  m.set('searchString', forSearch(team1 && team1.get('name'), team2 && team2.get('name'), competition && competition.get('name')));
});

Parse.Cloud.beforeSave('Event', async req => {
  const e = req.object;
  if (!e.get('match')) return;
  const match = await e.get('match').fetch(M);
  const venue = e.get('venue') ? await e.get('venue').fetch(M) : null;
  e.set('searchString', forSearch(match.get('matchTeam1LongName_en_US'), match.get('matchTeam2LongName_en_US'),
    match.get('matchCompetitionName_en_US'), venue && venue.get('name')));
});

Parse.Cloud.afterSave('Rating', async req => {
  const to = req.object.get('toUser');
  if (!to) return;
  const ratings = await new Parse.Query('Rating').equalTo('toUser', to).limit(10000).find(M);
  const target = await to.fetch(M);
  target.set('ratingsCount', ratings.length);
  target.set('ratingsSum', ratings.reduce((s, r) => s + (Number(r.get('rating')) || 0), 0));
  await target.save(null, M);
});

// ---- hosting
async function writeUserEvent(req, event) {
  const p = req.params;
  const host = await user(p.userId).fetch(M).catch(() => fail('Unknown user.'));
  const match = await new Parse.Query('Match').get(p.matchId, M).catch(() => fail('Please choose a match.'));
  const latitude = Number(p.latitude), longitude = Number(p.longitude);
  if (!isFinite(latitude) || !isFinite(longitude) || (latitude === 0 && longitude === 0)) fail('Please enter your address.');
  const teams = (p.teamsIds || []).map(id => Parse.Object.extend('Team').createWithoutData(id));
  // A hosted event takes place at the host's own (personal) venue: the app reads its address, its
  // public address (shown until the host accepts you) and its position. The app sends coordinates
  // only, so the addresses are written from them; the public one is rounded to about a kilometre.
  const venue = event.get('venue') || new Parse.Object('Venue');
  venue.set({
    name: pseudo(host), hostedByPersonnalUser: true, isPublic: false, owner: host,
    geoLoc: new Parse.GeoPoint(latitude, longitude),
    address: `${latitude.toFixed(5)}, ${longitude.toFixed(5)}`,
    publicAddress: `${latitude.toFixed(2)}, ${longitude.toFixed(2)}`,
    streetAddress: '', streetNumberAddress: '', postalCodeAddress: '', localityAddress: '',
  });
  venue.setACL(new Parse.ACL({ '*': { read: true } }));
  await venue.save(null, M);
  event.set('venue', venue);
  event.set('hostUser', host);
  event.set('match', match);
  event.set('matchDate', match.get('startAt'));
  event.set('competition', match.get('competition'));
  event.set('geoLoc', new Parse.GeoPoint(latitude, longitude));
  event.set('tagLine', String(p.description || ''));
  event.set('teams', teams);
  event.set('comunities', teams);
  event.set('hostedByPersonnalUser', true);
  event.set('hasBeenDeleted', false);
  for (const k of ['invitedUsers', 'applicationUsers', 'applicationIgnoredUsers', 'invitedUsersThatHaveDeclined']) {
    if (!event.get(k)) event.set(k, []);
  }
  event.set('participants', withUser(event.get('participants'), host));
  event.setACL(new Parse.ACL({ '*': { read: true } }));
  await event.save(null, M);
  return { host, event };
}

Parse.Cloud.define('createUserEvent', async req => {
  const { host, event } = await writeUserEvent(req, new Parse.Object('Event'));
  await addActivity(host, await getEvent(event.id), { en: 'hosts', fr: 'organise' });
  return { event, impactedClassNames: ['Event', 'Activity'] };
});

Parse.Cloud.define('updateUserEvent', async req => {
  const event = await getEvent(req.params.eventId);
  if (event.get('hostUser').id !== req.params.userId) fail('Only the host can change this event.');
  await writeUserEvent(req, event);
  return { event, impactedClassNames: ['Event'] };
});

Parse.Cloud.define('cancelUserEvent', async req => {
  const event = await getEvent(req.params.eventId);
  if (event.get('hostUser') && event.get('hostUser').id !== req.params.userId) fail('Only the host can delete this event.');
  event.set('hasBeenDeleted', true);
  await event.save(null, M);
  // its invitations and applications still waiting for an answer are closed with it
  for (const className of ['EventInvite', 'EventApplication']) {
    const waiting = await new Parse.Query(className).equalTo('event', event).equalTo('status', 0).find(M);
    for (const w of waiting) w.set('status', 2);
    await Parse.Object.saveAll(waiting, M);
  }
  const others = (event.get('participants') || []).concat(event.get('invitedUsers') || []).filter(u => u.id !== req.params.userId);
  await pushTo(others, 'cancelEvent', `[b]${pseudo(event.get('hostUser'))}[/b] cancelled ${matchTitle(event)}`, event.id, ['Event', 'EventInvite', 'EventApplication']);
  return { impactedClassNames: ['Event', 'EventInvite', 'EventApplication'] };
});

// ---- joining
Parse.Cloud.define('participateIntoEvent', async req => {
  const event = await getEvent(req.params.eventId);
  const me = await user(req.params.userId).fetch(M).catch(() => fail('Unknown user.'));
  const host = event.get('hostUser');
  if (has(event.get('participants'), me)) fail('You already take part in this event.');
  if (!host) {
    event.set('participants', withUser(event.get('participants'), me));
    await event.save(null, M);
    await addActivity(me, event, { en: 'will watch', fr: 'va regarder' });
    return { impactedClassNames: ['Event', 'Activity'] };
  }
  if (host.id === me.id) fail('You are the host of this event.');
  if (has(event.get('invitedUsers'), me)) {
    event.set('participants', withUser(event.get('participants'), me));
    event.set('invitedUsersThatHaveDeclined', without(event.get('invitedUsersThatHaveDeclined'), me));
    await event.save(null, M);
    const invites = await new Parse.Query('EventInvite').equalTo('event', event).equalTo('invite', me).find(M);
    for (const invite of invites) invite.set('status', 1);
    await Parse.Object.saveAll(invites, M);
    await addActivity(me, event, { en: 'will watch', fr: 'va regarder' });
    await pushTo([host], 'acceptInvite', `[b]${pseudo(me)}[/b] accepted your invitation to ${matchTitle(event)}`, event.id, ['Event', 'EventInvite']);
    return { impactedClassNames: ['Event', 'EventInvite', 'Activity'] };
  }
  if (has(event.get('applicationIgnoredUsers'), me)) fail('The host has already answered your application.');
  if (has(event.get('applicationUsers'), me)) fail('You have already applied to this event.');
  event.set('applicationUsers', withUser(event.get('applicationUsers'), me));
  await event.save(null, M);
  const application = new Parse.Object('EventApplication');
  application.set({ applicant: me, event, host, status: 0, expirationDate: event.get('matchDate') });
  application.setACL(new Parse.ACL({ '*': { read: true } }));
  await application.save(null, M);
  await pushTo([host], 'application', `[b]${pseudo(me)}[/b] wants to come to ${matchTitle(event)}`, event.id, ['Event', 'EventApplication']);
  return { impactedClassNames: ['Event', 'EventApplication'] };
});

Parse.Cloud.define('cancelEventParticipation', async req => {
  const event = await getEvent(req.params.eventId);
  const me = user(req.params.userId);
  if (event.get('hostUser') && event.get('hostUser').id === me.id) fail('The host cannot leave the event: delete it instead.');
  if (!has(event.get('participants'), me)) fail('You do not take part in this event.');
  event.set('participants', without(event.get('participants'), me));
  event.set('applicationUsers', without(event.get('applicationUsers'), me));
  await event.save(null, M);
  const leaver = await me.fetch(M);
  if (event.get('hostUser')) {
    await pushTo([event.get('hostUser')], 'leaveEvent', `[b]${pseudo(leaver)}[/b] left ${matchTitle(event)}`, event.id, ['Event']);
  }
  return { impactedClassNames: ['Event'] };
});

// ---- invitations and applications
Parse.Cloud.define('inviteUsersToEvent', async req => {
  const event = await getEvent(req.params.eventId);
  const host = event.get('hostUser');
  if (!host || host.id !== req.params.fromUserId) fail('Only the host can invite people.');
  const invited = [];
  for (const id of req.params.toUsersIds || []) {
    const guest = user(id);
    if (has(event.get('participants'), guest) || has(event.get('invitedUsers'), guest)) continue;
    event.set('invitedUsers', withUser(event.get('invitedUsers'), guest));
    const invite = new Parse.Object('EventInvite');
    invite.set({ event, host, invite: guest, status: 0, expirationDate: event.get('matchDate') });
    invite.setACL(new Parse.ACL({ '*': { read: true } }));
    await invite.save(null, M);
    invited.push(guest);
  }
  await event.save(null, M);
  await pushTo(invited, 'invite', `[b]${pseudo(host)}[/b] invites you to watch ${matchTitle(event)}`, event.id, ['EventInvite']);
  return { impactedClassNames: ['Event', 'EventInvite'] };
});

Parse.Cloud.define('userIgnoredEventInvite', async req => {
  const event = await getEvent(req.params.eventId);
  const me = user(req.params.userId);
  const invite = await new Parse.Query('EventInvite').get(req.params.eventInviteId, M).catch(() => fail('This invitation does not exist.'));
  if (invite.get('invite').id !== me.id) fail('This invitation is not yours.');
  invite.set('status', 2);
  await invite.save(null, M);
  event.set('invitedUsersThatHaveDeclined', withUser(event.get('invitedUsersThatHaveDeclined'), me));
  await event.save(null, M);
  const guest = await me.fetch(M);
  await pushTo([event.get('hostUser')], 'ignoredInvite', `[b]${pseudo(guest)}[/b] declined your invitation to ${matchTitle(event)}`, event.id, ['EventInvite']);
  return { impactedClassNames: ['Event', 'EventInvite'] };
});

async function answerApplication(req, hostId, applicantId, accept) {
  const event = await getEvent(req.params.eventId);
  const host = event.get('hostUser');
  if (!host || (hostId && host.id !== hostId)) fail('Only the host can answer applications.');
  const application = await new Parse.Query('EventApplication').get(req.params.eventApplicationId, M).catch(() => fail('This application does not exist.'));
  const applicant = user(applicantId || application.get('applicant').id);
  if (application.get('applicant').id !== applicant.id || application.get('event').id !== event.id) fail('This application does not match.');
  application.set('status', accept ? 1 : 2);
  await application.save(null, M);
  event.set('applicationUsers', without(event.get('applicationUsers'), applicant));
  if (accept) event.set('participants', withUser(event.get('participants'), applicant));
  else event.set('applicationIgnoredUsers', withUser(event.get('applicationIgnoredUsers'), applicant));
  await event.save(null, M);
  if (accept) await addActivity(await applicant.fetch(M), event, { en: 'will watch', fr: 'va regarder' });
  await pushTo([applicant], accept ? 'acceptInvite' : 'ignoredApplication',
    accept ? `[b]${pseudo(host)}[/b] accepted you for ${matchTitle(event)}` : `[b]${pseudo(host)}[/b] declined your application to ${matchTitle(event)}`,
    event.id, ['Event', 'EventApplication']);
  return { impactedClassNames: ['Event', 'EventApplication'] };
}

Parse.Cloud.define('inviteAnApplicantToEvent', req => answerApplication(req, req.params.fromUserId, req.params.toUserId, true));
Parse.Cloud.define('ignoreAnEventApplicant', req => answerApplication(req, null, req.params.userId, false));

// ---- reports
Parse.Cloud.define('reportAbuse', async req => {
  const p = req.params;
  if (!p.fromUserId || !p.abuseObjectId || !p.abuseClassName) fail('Nothing to report.');
  await new Parse.Query(p.abuseClassName).get(p.abuseObjectId, M).catch(() => fail('This content no longer exists.'));
  const abuse = new Parse.Object('Abuse');
  abuse.set({ fromUser: user(p.fromUserId), abuseObjectId: p.abuseObjectId, abuseClassName: p.abuseClassName, comment: String(p.comment || '') });
  abuse.setACL(new Parse.ACL());
  await abuse.save(null, M);
  return { reported: true };
});

// ---- chat
Parse.Cloud.define('sendChatMessage', async req => {
  const p = req.params;
  const sender = user(p.userId);
  const group = await new Parse.Query('LBChatGroup').get(p.groupId, M).catch(() => fail('This conversation does not exist.'));
  if (!has(group.get('participant'), sender)) fail('You are not part of this conversation.');
  const message = new Parse.Object('LBChatMessage');
  message.set({ user: sender, group, text: String(p.text || '') });
  if (p.pictureBase64) message.set('picture', await new Parse.File('picture.jpg', { base64: p.pictureBase64 }).save(M));
  await message.save(null, M);
  const summary = p.pictureBase64 && !p.text ? '📷' : String(p.text || '');
  const rows = await new Parse.Query('LBChatUserGroup').equalTo('group', group).find(M);
  for (const row of rows) {
    row.set('lastMessage', summary);
    row.set('updatedAction', new Date());
    row.set('lastUser', sender);
    row.increment('totalNbMessage');
    if (row.get('user').id !== sender.id) row.increment('unreadMessage');
  }
  await Parse.Object.saveAll(rows, M);
  const others = rows.map(r => r.get('user')).filter(u => u.id !== sender.id);
  await pushTo(others, 'newChatMessage', `[b]${p.displayName || ''}[/b]: ${summary}`, group.id, ['LBChatMessage', 'LBChatUserGroup']);
  return message;
});

// Stand-in for the push transport (GCM to the device is the host's part): parse-server's push
// adapter. It keeps each push for each installation it is sent to; the start driver takes a
// device's pending pushes (GET /pushes/<installationId>) and delivers them to the app as the
// device's push service would.
const pending = new Map();

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  async send(body, installations) {
    for (const installation of installations) {
      const id = installation.installationId || installation.objectId;
      if (!pending.has(id)) pending.set(id, []);
      pending.get(id).push(body.data);
    }
    return installations.map(installation => ({ device: installation, transmitted: true }));
  },
  take(installationId) {
    const pushes = pending.get(installationId) || [];
    pending.delete(installationId);
    return pushes;
  },
};

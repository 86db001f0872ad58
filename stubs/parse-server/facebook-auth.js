// Stand-in for Facebook's token check (a sign-in service not available here): parse-server's auth
// adapter for "facebook" authData. It accepts the tokens that the app's Facebook stand-in issues
// ("fbstub-" + SHA-256 of "id:email") for the accounts of the same account file
// (stubs/facebook/accounts.json, or the file named by SFC_FACEBOOK_ACCOUNTS).
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const Parse = require('parse/node').Parse;

const accountsFile = () => process.env.SFC_FACEBOOK_ACCOUNTS || path.join(__dirname, '..', 'facebook', 'accounts.json');

function tokenFor(account) {
  return 'fbstub-' + crypto.createHash('sha256').update(`${account.id}:${account.email || ''}`).digest('hex');
}

function findAccount(id) {
  return JSON.parse(fs.readFileSync(accountsFile(), 'utf8')).find(a => a.id === id);
}

module.exports = {
  validateAuthData(authData) {
    const account = authData && findAccount(authData.id);
    if (!account || authData.access_token !== tokenFor(account)) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
    }
    return Promise.resolve();
  },
  validateAppId() {
    return Promise.resolve();
  },
  tokenFor,
  findAccount,
};

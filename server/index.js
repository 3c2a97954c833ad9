// Local Parse Server for the app's tests and runs on this machine (see start.sh).
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const serverURL = 'http://127.0.0.1:1337/parse';

const emailAdapter = {
  sendPasswordResetEmail({ user }) {
    console.log(`password reset mail to ${user.get('email')}`);
  },
  sendVerificationEmail({ user }) {
    console.log(`verification mail to ${user.get('email')}`);
  },
  sendMail({ to }) {
    console.log(`mail to ${to}`);
  },
};

ParseServer.startApp({
  appId: process.env.PARSE_APP_ID || 'skitracks-local',
  clientKey: process.env.PARSE_CLIENT_KEY || 'skitracks-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'skitracks-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5433/parsedb',
  serverURL,
  publicServerURL: serverURL,
  mountPath: '/parse',
  port: 1337,
  host: '127.0.0.1',
  allowClientClassCreation: true,
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: '' }),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  appName: 'SkiTracks local',
  emailAdapter,
}).catch(() => process.exit(1));

// The app's Parse server on this machine (npm's parse-server), for runs and tests: the application id and
// client key that App gives the Parse SDK, a master key for the administrator and the tests, and the private
// PostgreSQL database that up.sh starts. It listens on 127.0.0.1 only. Start it with up.sh, stop it with down.sh.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // no log files: it logs to stdout (up.sh keeps it in server.log)
const { ParseServer } = require('parse-server');

ParseServer.startApp({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'YOUR_PARSE_MASTER_KEY',
  databaseURI: 'postgres://parse:parse@127.0.0.1:5433/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
  mountPath: '/parse',
  host: '127.0.0.1',
  port: 1337,
  // the app saves and queries classes that an empty database lacks, as on its hosted server
  allowClientClassCreation: true,
});

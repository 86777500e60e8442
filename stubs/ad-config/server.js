// Stand-in for the ad-config server that com.fendebex.csjads.SpUtil asks at <base>/set (the ad service itself
// is not rebuilt): it answers GET /set with the flag it is started with, 0 (no ads) or 1 (ads on).
// Usage: node server.js <flag> [port, default 1338]; it listens on 127.0.0.1 and prints one line when it does.
const http = require('http');

const flag = process.argv[2] || '0';
const port = Number(process.argv[3] || 1338);
const server = http.createServer((req, res) => {
  const found = req.method === 'GET' && new URL(req.url, 'http://localhost').pathname === '/set';
  res.writeHead(found ? 200 : 404, { 'Content-Type': 'text/plain' });
  res.end(found ? flag : '');
});
server.listen(port, '127.0.0.1', () => console.log(`ad-config listening on http://127.0.0.1:${port} with flag ${flag}`));
process.on('SIGTERM', () => process.exit(0));

// Stands in for the update server that Upload calls: prints each updateUrl, answers 200 when there
// is one and the Authorization matches, else 401. Start: node stubs/update-server.js PORT AUTH
const [port, authorization] = process.argv.slice(2);
require('http').createServer((request, response) => {
    const updateUrl = new URL(request.url, 'http://localhost').searchParams.get('updateUrl');
    console.log(updateUrl);
    response.writeHead(request.headers.authorization === authorization && updateUrl ? 200 : 401).end();
}).listen(port, '127.0.0.1');

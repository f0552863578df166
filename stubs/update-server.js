// Stands in for the update server that Upload calls: answers a GET with 200 when its Authorization
// header equals the value given here and it has an updateUrl, which it prints, else with 401.
// Start: node stubs/update-server.js PORT AUTHORIZATION
const [port, authorization] = process.argv.slice(2);
require('http').createServer((request, response) => {
    const updateUrl = new URL(request.url, 'http://localhost').searchParams.get('updateUrl');
    console.log(updateUrl);
    response.writeHead(request.headers.authorization === authorization && updateUrl ? 200 : 401).end();
}).listen(port, '127.0.0.1');

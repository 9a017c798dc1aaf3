// shared by the panel's pages: the plug-in's /data callbacks take a POST with a JSON body and answer JSON
async function call(path, body) {
    const response = await fetch(path, {method: "POST", body: JSON.stringify(body || {})});
    return response.json();
}

// the callbacks expect a logged-in caller: other pages go to the login page
async function requireLogin() {
    if (!(await call("/data/self")).loggedIn)
        location.href = "/";
}

function button(text, onClick) {
    const element = document.createElement("button");
    element.textContent = text;
    element.onclick = onClick;
    return element;
}

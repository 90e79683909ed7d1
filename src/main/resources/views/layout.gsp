<html><head><title>Security</title>
<script>
function load(url, target) { fetch(url).then(r => r.text()).then(t => document.getElementById(target).innerHTML = t) }
function send(form, target) { fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))}).then(r => r.text()).then(t => document.getElementById(target).innerHTML = t); return false }
function assign(form) {
  form.querySelectorAll('[data-assign]').forEach(w => {
    const ids = (css, list) => [...w.querySelectorAll(css)].map(b => 'e_' + w.dataset.assign + '_' + list + '_' + b.value).join(',')
    form.elements[w.dataset.assign].value = ids('.assignable:checked', 2) + '---' + ids('.assigned:not(:checked)', 1)
  })
}
</script></head><body>
<div><a href="/">Home</a> <% if (user) { %>| ${h(user)} | <a href="/logout">Logout</a><% } %></div>
<% if (flash.message) { %><div class="message">${h(flash.message)}</div><% } %>
${body}
</body></html>

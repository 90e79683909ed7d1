<div>Operation queued. See the <a href="/operationLog/list">operations log</a>.</div>

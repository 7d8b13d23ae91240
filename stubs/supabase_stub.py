# Small local stand-in for the Supabase server, used in tests and runs here: email auth
# (/auth/v1), in-memory table rows (/rest/v1/<table>) and public files (/storage/v1).
# Usage: python3 stubs/supabase_stub.py PORT [STORAGE_DIR]  (PORT 0 picks a free port;
# the first stdout line is "listening <port>").
import json
import os
import secrets
import shutil
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

TOKEN_TTL = 3600
STORAGE_DIR = "."
LOCK = threading.Lock()
USERS = {}          # lowercased email -> user record (with password)
ACCESS = {}         # access token -> (user id, expiry time)
REFRESH = {}        # refresh token -> user id
TABLES = {}         # table name -> list of row dicts


class HttpError(Exception):
    def __init__(self, status, message, code=None):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


def now_iso():
    return datetime.now(timezone.utc).isoformat()


def user_json(u):
    return {"id": u["id"], "email": u["email"], "user_metadata": u["user_metadata"],
            "created_at": u["created_at"], "updated_at": u["updated_at"]}


def user_by_id(uid):
    return next((u for u in USERS.values() if uid and u["id"] == uid), None)


def new_session(u):
    access, refresh = secrets.token_hex(32), secrets.token_hex(24)
    ACCESS[access] = (u["id"], time.time() + TOKEN_TTL)
    REFRESH[refresh] = u["id"]
    return {"access_token": access, "token_type": "bearer", "expires_in": TOKEN_TTL,
            "expires_at": int(time.time()) + TOKEN_TTL, "refresh_token": refresh,
            "user": user_json(u)}


def check_password(pw):
    if not isinstance(pw, str) or len(pw) < 6:
        raise HttpError(422, "Password should be at least 6 characters", "weak_password")


def auth(method, route, query, headers, body):
    if method == "POST" and route == "signup":
        email, pw = body.get("email"), body.get("password")
        if not isinstance(email, str) or "@" not in email:
            raise HttpError(400, "A valid email is required", "validation_failed")
        check_password(pw)
        if email.lower() in USERS:
            raise HttpError(422, "User already registered", "user_already_exists")
        data = (body.get("options") or {}).get("data") or body.get("data") or {}
        stamp = now_iso()
        u = {"id": str(uuid.uuid4()), "email": email.lower(), "password": pw,
             "user_metadata": dict(data), "created_at": stamp, "updated_at": stamp}
        USERS[u["email"]] = u
        return 200, new_session(u)
    if method == "POST" and route == "token":
        grant = query.get("grant_type")
        if grant == "password":
            u = USERS.get(str(body.get("email") or "").lower())
            if u is None or u["password"] != body.get("password"):
                raise HttpError(400, "Invalid login credentials", "invalid_credentials")
            return 200, new_session(u)
        if grant == "refresh_token":
            uid = REFRESH.pop(str(body.get("refresh_token") or ""), None)
            u = user_by_id(uid)
            if u is None:
                raise HttpError(400, "Invalid Refresh Token: Refresh Token Not Found",
                                "refresh_token_not_found")
            return 200, new_session(u)
        raise HttpError(400, "unsupported grant_type", "unsupported_grant_type")
    if method == "PUT" and route == "user":
        token = headers.get("Authorization", "")
        token = token[7:].strip() if token[:7].lower() == "bearer " else ""
        uid, expires = ACCESS.get(token, (None, 0))
        u = user_by_id(uid) if expires > time.time() else None
        if u is None:
            raise HttpError(401, "Invalid or missing access token", "bad_jwt")
        if "password" in body:
            check_password(body["password"])
            u["password"] = body["password"]
            u["updated_at"] = now_iso()
        return 200, user_json(u)
    raise HttpError(404, "Not found", "not_found")


def parse_query(query):
    """Split PostgREST query params into eq filters and the few options the app uses."""
    filters, opts = [], {}
    for key, value in query:
        if key in ("select", "order", "limit", "on_conflict"):
            opts[key] = value
        elif value.startswith("eq."):
            filters.append((key, value[3:]))
        else:
            raise HttpError(400, "unsupported filter: %s=%s" % (key, value), "PGRST100")
    return filters, opts


def matches(row, filters):
    for col, want in filters:
        have = row.get(col)
        if want in ("true", "false"):
            ok = isinstance(have, bool) and have == (want == "true")
        elif have is None:
            ok = want == "null"
        elif isinstance(have, bool):
            ok = False
        elif isinstance(have, (int, float)):
            ok = want.lstrip("-").replace(".", "", 1).isdigit() and have == float(want)
        else:
            ok = str(have) == want
        if not ok:
            return False
    return True


def sort_rows(rows, order):
    for part in reversed([p for p in order.split(",") if p]):
        bits = part.split(".")
        desc = len(bits) > 1 and bits[1] == "desc"
        # nulls go last ascending and first descending, as in PostgREST
        rows.sort(key=lambda r: (r.get(bits[0]) is None, r.get(bits[0])), reverse=desc)
    return rows


def as_rows(body):
    rows = body if isinstance(body, list) else [body]
    if not all(isinstance(r, dict) for r in rows):
        raise HttpError(400, "Body must be a JSON object or an array of objects", "PGRST102")
    return rows


def rest(method, table, query, headers, body):
    filters, opts = parse_query(query)
    rows = TABLES.setdefault(table, [])
    hits = [r for r in rows if matches(r, filters)]
    if method == "GET":
        out = sort_rows(list(hits), opts.get("order", ""))
        if "limit" in opts:
            try:
                out = out[:int(opts["limit"])]
            except ValueError:
                raise HttpError(400, "limit must be a number", "PGRST103")
        return 200, out
    if method == "POST":
        prefer = {p.strip() for p in headers.get("Prefer", "").replace(";", ",").split(",")}
        merge = "resolution=merge-duplicates" in prefer or opts.get("on_conflict") == "id"
        new = [dict(r) for r in as_rows(body)]
        seen = {r.get("id") for r in rows}
        for r in new:
            r.setdefault("id", str(uuid.uuid4()))
            if r["id"] in seen and not merge:
                raise HttpError(409, 'duplicate key value violates unique constraint "%s_pkey"'
                                % table, "23505")
            seen.add(r["id"])
        written = []
        for r in new:
            old = next((x for x in rows if x.get("id") == r["id"]), None)
            if old is None:
                rows.append(r)
                written.append(r)
            else:
                old.update(r)
                written.append(old)
        return 201, [dict(r) for r in written]
    if method in ("PUT", "PATCH"):
        new = as_rows(body)
        if len(new) != 1:
            raise HttpError(400, "Body must be a single JSON object", "PGRST102")
        for r in hits:
            r.update(new[0])
        if not hits and method == "PUT":
            r = dict(new[0])
            r.setdefault("id", dict(filters).get("id") or str(uuid.uuid4()))
            rows.append(r)
            hits = [r]
        return 200, [dict(r) for r in hits]
    if method == "DELETE":
        TABLES[table] = [r for r in rows if not any(r is h for h in hits)]
        return 200, hits
    raise HttpError(404, "Not found", "not_found")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("supabase_stub: %s\n" % (fmt % args))

    def send_json(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, rel):
        parts = [p for p in unquote(rel).split("/") if p]
        path = os.path.join(STORAGE_DIR, *parts) if parts else ""
        if not parts or ".." in parts or not os.path.isfile(path):
            raise HttpError(404, "Object not found", "not_found")
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            shutil.copyfileobj(f, self.wfile)

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        url = urlsplit(self.path)
        path, method = url.path, self.command
        try:
            if method == "GET" and path.startswith("/storage/v1/object/public/"):
                return self.send_file(path[len("/storage/v1/object/public/"):])
            try:
                body = json.loads(raw) if raw.strip() and method != "DELETE" else {}
            except ValueError:
                raise HttpError(400, "Request body is not valid JSON", "bad_json")
            query = parse_qsl(url.query, keep_blank_values=True)
            with LOCK:
                if path.startswith("/auth/v1/"):
                    if not isinstance(body, dict):
                        raise HttpError(400, "Body must be a JSON object", "bad_json")
                    status, out = auth(method, path[len("/auth/v1/"):], dict(query),
                                       self.headers, body)
                elif path.startswith("/rest/v1/") and "/" not in path[9:] and path[9:]:
                    status, out = rest(method, path[9:], query, self.headers, body)
                else:
                    raise HttpError(404, "Not found", "not_found")
            self.send_json(status, out)
        except Exception as e:  # unexpected errors become a 500 instead of a dropped connection
            if not isinstance(e, HttpError):
                e = HttpError(500, "%s: %s" % (type(e).__name__, e), "internal")
            # the message sits under every key a client might read it from
            self.send_json(e.status, {"code": e.status, "error_code": e.code, "msg": e.message,
                                      "message": e.message, "error": e.message,
                                      "error_description": e.message})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any


def main():
    global STORAGE_DIR
    if len(sys.argv) not in (2, 3):
        sys.exit("usage: python3 supabase_stub.py PORT [STORAGE_DIR]")
    STORAGE_DIR = sys.argv[2] if len(sys.argv) == 3 else "."
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("listening %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

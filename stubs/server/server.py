#!/usr/bin/env python3
"""Stand-in for the reader app's own server (not available here): answers the
paths the app calls, from data.json, keeping what is posted in memory.

Run:
    python3 stubs/server/server.py [--port 8080] [--data stubs/server/data.json] [--files stubs/server/files]

Binds 127.0.0.1 only. Every request may carry the header X-User-Id with the
logged-in user's _id; when it is absent or unknown the first user in data.json
is used. GET parameters come in the query string, POST fields as
application/x-www-form-urlencoded. All answers are JSON (except GET files/{name}).
Nothing is written back to disk; restarting the server resets the state.
"""
import argparse
import json
import math
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


class Error(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def number(value, name):
    try:
        result = float(value)
    except (TypeError, ValueError):
        raise Error(400, "%s must be a number" % name)
    if not math.isfinite(result):
        raise Error(400, "%s must be a number" % name)
    return int(result) if result.is_integer() else result


def money(value):
    return round(value + 0.0, 2)


class State:
    """Data from data.json plus everything posted since start, behind one lock."""

    def __init__(self, data_path, files_dir):
        with open(data_path, encoding="utf-8") as f:
            self.data = json.load(f)
        self.files_dir = os.path.realpath(files_dir)
        self.lock = threading.Lock()
        self.pretransactions = {}   # ORDERID -> transaction
        self.downloads = {}         # (userId, courseId) -> set of courseItemIds
        self.completed = {}         # (userId, courseId) -> set of itemIds
        self.course_time = {}       # (userId, courseId) -> seconds
        self.video_sessions = {}    # (userId, videoId) -> session dict
        self.fcm_tokens = {}        # userId -> {"token":.., "platform":..}

    def user(self, user_id):
        users = self.data["users"]
        return next((u for u in users if u["_id"] == user_id), users[0])

    def course(self, course_id):
        course = self.data.get("courses", {}).get(course_id)
        if course is None:
            raise Error(404, "not found")
        return course


# ---- handlers: (state, user, params, *path groups) -> (status, body) --------

def wallet_transactions(st, user, p):
    ordered = sorted(user.get("wallet", []), key=lambda t: t.get("date", ""))
    balance, rows = 0.0, []
    for t in ordered:
        balance += float(t.get("amount", 0))
        rows.append({"_id": t.get("_id"), "amount": t.get("amount"), "remark": t.get("remark"),
                     "date": t.get("date"), "balance": money(balance)})
    rows.reverse()
    skip = max(0, int(number(p.get("skip", 0), "skip")))
    limit = p.get("limit")
    end = None if limit in (None, "") else skip + max(0, int(number(limit, "limit")))
    return 200, {"data": rows[skip:end]}


def package_list(kind):
    def handler(st, user, p, package_id):
        package = st.data.get("packages", {}).get(package_id)
        if package is None:
            raise Error(404, "not found")
        return 200, {"data": package.get(kind, [])}
    return handler


def redeem_promo(st, user, p, code):
    promo = next((c for c in st.data.get("promoCodes", []) if c["code"].lower() == code.lower()), None)
    if promo is None or promo.get("expired"):
        return 200, {"valid": False, "error": "Invalid promo code"}
    try:
        amount = number(p.get("amount"), "amount")
    except Error:
        return 200, {"valid": False, "error": "Invalid amount"}
    if amount < 0:
        return 200, {"valid": False, "error": "Invalid amount"}
    if amount < promo.get("minAmount", 0):
        return 200, {"valid": False, "error": "Minimum amount for this code is %s" % promo["minAmount"]}
    if promo["type"] == "percent":
        discount = amount * float(promo["value"]) / 100
    else:
        discount = float(promo["value"])
    discount = money(min(discount, amount))
    return 200, {"valid": True, "_id": promo["_id"], "code": promo["code"],
                 "discount": discount, "total": money(amount - discount)}


def credits_applicable(st, user, p):
    amount = max(0.0, number(p.get("amount"), "amount"))
    value = float(st.data["creditValue"])
    balance = max(0, math.floor(sum(float(t.get("amount", 0)) for t in user.get("wallet", []))))
    applicable = max(0, min(balance, math.floor(amount / value)))
    return 200, {"creditsApplicable": applicable,
                 "creditsValue": money(min(applicable * value, amount)),
                 "monetaryValue": str(value)}


def json_field(p, name):
    try:
        obj = json.loads(p.get(name, ""))
    except ValueError:
        raise Error(400, "%s is not valid JSON" % name)
    if not isinstance(obj, dict):
        raise Error(400, "%s must be a JSON object" % name)
    return obj


def update_profile(st, user, p, user_id):
    target = next((u for u in st.data["users"] if u["_id"] == user_id), None)
    if target is None:
        raise Error(404, "not found")
    changes = json_field(p, "userData")
    changes.pop("_id", None)
    target.update(changes)
    return 200, {"success": True}


def pretransaction(st, user, p):
    txn = json_field(p, "transaction")
    order_id = txn.get("ORDERID")
    if order_id in (None, ""):
        raise Error(400, "ORDERID missing")
    st.pretransactions[str(order_id)] = txn
    return 200, {"success": True, "ORDERID": order_id}


def course_report(st, user, p, course_id):
    return 200, st.course(course_id).get("report", {})


def course_downloaded(st, user, p, course_id):
    course = st.course(course_id)
    item = p.get("courseItemId")
    if not item:
        raise Error(400, "courseItemId missing")
    items = st.downloads.setdefault((user["_id"], course_id), set())
    limit = course.get("downloadLimit")
    if item not in items and limit is not None and len(items) >= limit:
        return 412, {"error": "Download limit reached"}
    items.add(item)
    mine = [{"courseId": c, "count": len(s)} for (u, c), s in sorted(st.downloads.items())
            if u == user["_id"] and s]
    return 200, {"downloadedCourses": mine}


def video_completed(st, user, p, course_id, item):
    st.course(course_id)
    st.completed.setdefault((user["_id"], course_id), set()).add(item)
    return 200, {"success": True}


def course_time(st, user, p, course_id):
    course = st.course(course_id)
    seconds = max(0.0, number(p.get("time"), "time"))
    key = (user["_id"], course_id)
    st.course_time[key] = st.course_time.get(key, 0) + seconds
    body = {"success": True}
    if course.get("viewingTimeLimit") is not None:
        body["timeRemaining"] = max(0, course["viewingTimeLimit"] - st.course_time[key])
    return 200, body


def session(st, user, p):
    video_id = p.get("videoId")
    if not video_id:
        raise Error(400, "videoId missing")
    return st.video_sessions.setdefault((user["_id"], video_id), {"videoId": video_id, "time": 0})


def video_session_create(st, user, p):
    s = session(st, user, p)
    s.update({k: p[k] for k in ("videoTitle", "videoType", "pubId") if k in p})
    return 200, {"success": True}


def video_session_time(st, user, p):
    seconds = max(0.0, number(p.get("time"), "time"))
    s = session(st, user, p)
    s["time"] += seconds
    return 200, {"success": True, "videoId": s["videoId"], "time": s["time"]}


def fcm_token(st, user, p):
    if not p.get("token"):
        raise Error(400, "token missing")
    st.fcm_tokens[user["_id"]] = {"token": p["token"], "platform": p.get("platform")}
    return 200, {"success": True}


SEG = r"([^/]+)"
ROUTES = [
    ("GET", r"users/wallet/transactions/get", wallet_transactions),
    ("GET", r"packages/%s/books" % SEG, package_list("books")),
    ("GET", r"packages/%s/assessments" % SEG, package_list("assessments")),
    ("GET", r"packages/%s/courses" % SEG, package_list("courses")),
    ("POST", r"promocodes/%s/redeem" % SEG, redeem_promo),
    ("GET", r"transactions/credits/applicable/get", credits_applicable),
    ("POST", r"users/%s/profile" % SEG, update_profile),
    ("POST", r"pretransactions", pretransaction),
    ("GET", r"courses/%s/report/get" % SEG, course_report),
    ("POST", r"offline/courses/%s/downloaded" % SEG, course_downloaded),
    ("POST", r"courses/%s/videos/%s/completed" % (SEG, SEG), video_completed),
    ("POST", r"courses/%s/time/update" % SEG, course_time),
    ("POST", r"users/videoSession/create", video_session_create),
    ("POST", r"users/videoSession/time/update", video_session_time),
    ("POST", r"fcm/token", fcm_token),
]
ROUTES = [(m, re.compile(pattern + r"\Z"), h) for m, pattern, h in ROUTES]


class Handler(BaseHTTPRequestHandler):
    state = None  # set in main()

    def send(self, status, body, content_type="application/json"):
        if content_type == "application/json":
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def params(self, query):
        fields = parse_qs(query, keep_blank_values=True)
        if self.command == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8", "replace")
            fields.update(parse_qs(body, keep_blank_values=True))
        return {k: v[-1] for k, v in fields.items()}

    def serve_file(self, name):
        st = self.state
        path = os.path.realpath(os.path.join(st.files_dir, name))
        if "/" in name or name in ("", ".", "..") or os.path.dirname(path) != st.files_dir \
                or not os.path.isfile(path):
            return self.send(404, {"error": "not found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), "application/octet-stream")

    def handle_any(self):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", url.path).strip("/")
        try:
            params = self.params(url.query)
            if self.command == "GET" and path.startswith("files/"):
                return self.serve_file(unquote(path[len("files/"):]))
            for method, pattern, handler in ROUTES:
                match = pattern.match(path)
                if match and method == self.command:
                    args = [unquote(g) for g in match.groups()]
                    with self.state.lock:
                        user = self.state.user(self.headers.get("X-User-Id"))
                        status, body = handler(self.state, user, params, *args)
                    return self.send(status, body)
            self.send(404, {"error": "not found"})
        except Error as e:
            self.send(e.status, {"error": e.message})

    do_GET = do_POST = handle_any


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--files", default=os.path.join(HERE, "files"))
    args = ap.parse_args()
    Handler.state = State(args.data, args.files)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("serving on http://127.0.0.1:%d/" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

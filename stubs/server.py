"""Stand-in for the app's backend, its sign-in service and its public-IP service.
Keeps all state in memory (lost on exit); plans and payment methods come from plans.json.
Run: python3 stubs/server.py --port 8765"""
import argparse, json, os, re, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

DAY = 86400000
LOCK = threading.Lock()
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "plans.json")) as f:
    PLANS = json.load(f)
PKG, PM = PLANS["packages"], PLANS["paymentMethods"]
ACC, PRO, SHOT = {}, {}, {}  # accounts, profiles (by uid); screenshots (by order id)
ORD, BIP, TRIAL = [], [], []  # orders (oldest first), blocked IPs, trial claims
CFG = {"latestVersionCode": 0, "latestVersionName": "", "updateUrl": "", "releaseNotes": ""}
R = []


class Refuse(Exception):
    pass


def route(method, pattern):
    def add(fn):
        R.append((method, re.compile(pattern), fn))
        return fn
    return add


def now():
    return int(time.time() * 1000)


def s(b, k):
    v = b.get(k)
    return "" if v is None else str(v).strip()


def env(ok, data, msg=None):
    return json.dumps({"success": ok, "data": data, "message": msg})


def acct(uid):
    a = ACC[uid]
    return {"uid": uid, "email": a["email"], "displayName": a["displayName"]}


def prof(uid, email=None, name=None):
    p = PRO.get(uid)
    if not p:
        a = ACC.get(uid, {})
        p = PRO[uid] = {"uid": uid, "email": email or a.get("email"), "displayName": name or a.get("displayName"),
                        "activeDeviceId": "", "deviceModel": "", "ipAddress": "", "isBlocked": False,
                        "blockReason": "", "planName": "", "subscriptionExpiry": 0, "trialClaimed": False}
    return p


def extend(p, days, plan):
    p["subscriptionExpiry"] = max(now(), p["subscriptionExpiry"]) + days * DAY
    p["planName"] = plan


def package(i):
    for p in PKG:
        if p["id"] == i:
            return p
    raise Refuse("Unknown plan")


@route("POST", "/auth/signup")
def signup(b):
    e, pw = s(b, "email"), str(b.get("password") or "")
    if "@" not in e:
        raise Refuse("Enter a valid email address")
    if len(pw) < 6:
        raise Refuse("Password must be at least 6 characters")
    if any(a["email"].lower() == e.lower() for a in ACC.values()):
        raise Refuse("Email already registered")
    uid = uuid.uuid4().hex
    ACC[uid] = {"email": e, "password": pw, "displayName": s(b, "displayName")}
    return acct(uid)


@route("POST", "/auth/signin")
def signin(b):
    e, pw = s(b, "email").lower(), str(b.get("password") or "")
    for uid, a in ACC.items():
        if a["email"].lower() == e and a["password"] == pw:
            return acct(uid)
    raise Refuse("Incorrect email or password")


@route("POST", "/users")
def register(b):
    uid = s(b, "uid")
    if not uid:
        raise Refuse("uid is required")
    if uid not in PRO:
        return prof(uid, b.get("email"), b.get("displayName"))
    p = PRO[uid]
    for k in ("email", "displayName"):
        if b.get(k) is not None:
            p[k] = b[k]
    return p


@route("GET", "/users/([^/]+)")
def user(b, uid):
    if uid not in PRO:
        raise Refuse("Profile not found")
    return PRO[uid]


@route("POST", "/users/([^/]+)/session")
def session(b, uid):
    p = prof(uid)
    p.update(activeDeviceId=s(b, "deviceId"), deviceModel=s(b, "deviceModel"), ipAddress=s(b, "ipAddress"))
    return p


@route("POST", "/users/([^/]+)/block")
def block(b, uid):
    if uid not in PRO and uid not in ACC:
        raise Refuse("Profile not found")
    p, on = prof(uid), b.get("blocked") in (True, "true")
    p.update(isBlocked=on, blockReason=s(b, "reason") if on else "")
    return p


@route("GET", "/users/([^/]+)/orders")
def user_orders(b, uid):
    return [o for o in ORD[::-1] if o["uid"] == uid]


@route("POST", "/trial")
def trial(b):
    uid, dev, ip = s(b, "uid"), s(b, "deviceId"), s(b, "ipAddress")
    if not uid:
        raise Refuse("Sign in to claim the free trial")
    if uid in PRO and PRO[uid]["trialClaimed"] or any(c["uid"] == uid for c in TRIAL):
        raise Refuse("Free trial already used on this account")
    if dev and any(c["deviceId"] == dev for c in TRIAL):
        raise Refuse("Free trial already used on this device")
    if ip not in ("", "Unknown", "Detecting...") and any(c["ipAddress"] == ip for c in TRIAL):
        raise Refuse("Free trial already used on this network")
    TRIAL.append({"uid": uid, "deviceId": dev, "ipAddress": ip})
    p = prof(uid, s(b, "email") or None)
    p["trialClaimed"] = True
    extend(p, 1, "Free Trial (24 Hours)")
    return p


@route("POST", "/packages/([^/]+)/price")
def price(b, i):
    p = package(i)
    v = float(b.get("price") or 0)
    if not v > 0:
        raise Refuse("Price must be greater than zero")
    p["price"] = v
    return p


@route("POST", "/orders")
def submit(b):
    uid = s(b, "uid")
    if not uid or uid not in PRO and uid not in ACC:
        raise Refuse("Unknown user; sign in again")
    p = package(s(b, "planId"))
    if not s(b, "transactionId"):
        raise Refuse("Transaction ID is required")
    o = {k: s(b, k) for k in ("email", "name", "paymentMethod", "senderNumber", "transactionId", "receiverNumber")}
    o.update(id=uuid.uuid4().hex, uid=uid, planId=p["id"], planName=p["name"], days=p["days"], amount=p["price"],
             paymentType=s(b, "paymentType") or "manual", status="pending", createdAt=now())
    SHOT[o["id"]] = b.get("screenshotBase64") or ""
    ORD.append(o)
    return decide(b, o["id"], "approve") if o["paymentType"] == "auto" else o


@route("POST", "/orders/([^/]+)/(approve|reject)")
def decide(b, i, d):
    o = next((o for o in ORD if o["id"] == i), None)
    if not o:
        raise Refuse("Order not found")
    if o["status"] != "pending":
        raise Refuse("Order already " + o["status"])
    o["status"] = "approved" if d == "approve" else "rejected"
    if d == "approve":
        extend(prof(o["uid"], o["email"] or None, o["name"] or None), o["days"], o["planName"])
    return o


@route("POST", "/blocked-ips")
def block_ip(b):
    ip = s(b, "ipAddress")
    if not ip:
        raise Refuse("IP address is required")
    if all(x["ipAddress"] != ip for x in BIP):
        BIP.append({"ipAddress": ip, "reason": s(b, "reason")})
    return BIP


@route("POST", "/blocked-ips/remove")
def unblock_ip(b):
    ip = s(b, "ipAddress")
    BIP[:] = [x for x in BIP if x["ipAddress"] != ip]
    return BIP


@route("POST", "/config/update")
def set_config(b):
    code = int(b.get("latestVersionCode") or 0)
    CFG.update({k: s(b, k) for k in ("latestVersionName", "updateUrl", "releaseNotes")}, latestVersionCode=code)
    return CFG


for _p, _f in (("/users", lambda b: list(PRO.values())), ("/packages", lambda b: PKG), ("/payment-methods", lambda b: PM),
               ("/orders", lambda b: ORD[::-1]), ("/blocked-ips", lambda b: BIP), ("/config/update", lambda b: CFG)):
    route("GET", _p)(_f)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, text, ctype="application/json"):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def serve(self, method):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0].rstrip("/") or "/"
        if method == "GET" and path == "/ip":
            return self.reply(200, self.client_address[0], "text/plain")
        for m, rx, fn in R:
            g = rx.fullmatch(path)
            if m == method and g:
                with LOCK:
                    try:
                        b = json.loads(raw or b"{}")
                        out = env(True, fn(b if isinstance(b, dict) else {}, *map(unquote, g.groups())))
                    except Exception as e:  # Refuse: a refusal for the user; anything else: a malformed request
                        out = env(False, None, str(e) if isinstance(e, Refuse) else "Bad request: %s" % e)
                    return self.reply(200, out)
        self.reply(404, env(False, None, "No route %s %s" % (method, path)))

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ThreadingHTTPServer.allow_reuse_address = True
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on http://127.0.0.1:%d" % srv.server_port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

#!/usr/bin/env python3
"""Stand-in for Duolingo's web APIs (www.duolingo.com users API, goals-api.duolingo.com and
duolingo-leaderboards-prod.duolingo.com): serves only the calls the app makes, computed from a JSON
data file that is read anew on each request. Times in the data are relative to now (seconds, or
days for a streak), so the data stays current.

Usage: duo_server.py DATA.json CERT_DIR   (CERT_DIR holds cert.pem and key.pem; listens on 127.0.0.1:443)

Data: {"users": [{"id", "username", "name", "token", "streak", "streak_ended_days_ago", "xp_goal",
                  "xp_gains": [{"ago", "xp"}], "reward_bundles", "difficulty", "progress": {goal: n},
                  "daily_quests": [goal]}],
       "leagues": [{"started_ago", "ends_in", "members": [id]}],
       "schema": [{"goalId", "category", "metric", "threshold", "difficultyTiers": [{"tiers"}]}]}
"""
import json
import re
import ssl
import sys
import time
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA, CERTS = sys.argv[1], sys.argv[2]


def gains(user, since):
    now = time.time()
    return [(int(now - g["ago"]), g["xp"]) for g in user.get("xp_gains", []) if now - g["ago"] >= since]


def target(goal, difficulty):
    tiers = [t["tiers"][0] for t in goal.get("difficultyTiers", []) if t.get("tiers")]
    t = tiers[min(max(difficulty - 1, 0), len(tiers) - 1)] if tiers else goal.get("threshold", 1)
    return max(t, 1)


def user_fields(user, fields):
    end = date.today() - timedelta(days=user.get("streak_ended_days_ago", 0))
    start = end - timedelta(days=max(user.get("streak", 0) - 1, 0))
    all_fields = {
        "streak": user.get("streak", 0),
        "streakData": {"currentStreak": {"startDate": start.isoformat(), "endDate": end.isoformat()}
                       if user.get("streak", 0) > 0 else None},
        "xpGoal": user.get("xp_goal", 0),
        "xpGains": [{"time": t, "xp": xp} for t, xp in gains(user, 0)],
        "rewardBundles": user.get("reward_bundles", []),
    }
    return {f: all_fields[f] for f in fields if f in all_fields}


def leaderboard(data, user):
    league = next((l for l in data.get("leagues", []) if user["id"] in l["members"]), None)
    if league is None:
        return {}
    users = {u["id"]: u for u in data["users"]}
    since = time.time() - league["started_ago"]
    end = datetime.now(timezone.utc) + timedelta(seconds=league["ends_in"])
    rankings = [{"user_id": m, "display_name": users[m].get("name", users[m]["username"]),
                 "score": sum(xp for _, xp in gains(users[m], since))} for m in league["members"]]
    return {"active": {"cohort": {"rankings": rankings},
                       "contest": {"contest_end": end.strftime("%Y-%m-%dT%H:%M:%SZ")}}}


def daily_quests(data, user):
    schema = {g["goalId"]: g for g in data.get("schema", [])}
    progress = user.get("progress", {})
    return {"quests": [{"goalId": g, "completed": progress.get(g, 0) >= target(schema[g], user.get("difficulty", 1))}
                       for g in user.get("daily_quests", [])]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)
        url = urlparse(self.path)
        query = parse_qs(url.query)
        auth = self.headers.get("Authorization")
        if auth is not None and auth.removeprefix("Bearer ") not in [u.get("token") for u in data["users"]]:
            return self.answer(401, {"error": "unauthorized"})
        by_id = {str(u["id"]): u for u in data["users"]}
        if url.path == "/2017-06-30/users":
            name = query.get("username", [""])[0]
            return self.answer(200, {"users": [{"id": u["id"]} for u in data["users"] if u["username"] == name]})
        if url.path == "/schema":
            return self.answer(200, {"goals": data.get("schema", [])})
        routes = [
            (r"/2017-06-30/users/(\d+)", lambda u: user_fields(u, query.get("fields", [""])[0].split(","))),
            (r"/leaderboards/[^/]+/users/(\d+)", lambda u: leaderboard(data, u)),
            (r"/users/(\d+)/progress", lambda u: {"difficulty": u.get("difficulty", 1),
                                                  "goals": {"progress": u.get("progress", {})}}),
            (r"/users/(\d+)/daily-quests", lambda u: daily_quests(data, u)),
        ]
        for pattern, answer in routes:
            m = re.fullmatch(pattern, url.path)
            if m and m.group(1) in by_id:
                return self.answer(200, answer(by_id[m.group(1)]))
        self.answer(404, {"error": "not found"})

    def log_message(self, *args):
        pass

    def answer(self, code, body):
        raw = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(f"{CERTS}/cert.pem", f"{CERTS}/key.pem")
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()

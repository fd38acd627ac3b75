#!/usr/bin/env python3
# Stand-in for the event's API server, which can't be had here: a small working replacement
# for http://exhibition-api.example/api/v1/ as the Android app (ru.telrenor.exhibition.event)
# uses it. It loads ONE event from a data file (default data.json beside this
# file), keeps all state in memory behind one lock (never written back), and does the real work
# per user: logins and tokens, profiles, favourites and registrations with quotas, marks,
# questions and likes, polls with stats, news with likes/comments/moderation, chats, announces,
# points and rating. Alerts for other users are queued per device token for GET updates and,
# with --mqtt HOST:PORT, also published over a minimal MQTT 3.1.1 client (QoS 0).
# Files under img/ are served at /img/... and /files/...; '{base}' in the data file becomes
# this server's own http://127.0.0.1:PORT (or --base).
# Admin endpoints for tests (not under /api/v1/, no token):
#   POST /admin/announce {"title","text","user_ids":[..]|null,"mode":"popup"|"silent","link":{alert_type,id}|null}
#   POST /admin/approve  {"news_id"|"comment_id"|"question_id": id}
#   POST /admin/poll     {"poll_id", "state":"open"|"closed"|"hidden"}
#   POST /admin/report   {"report_id", <report fields to change>}
#   POST /admin/alert    {"user_ids":[..],"alert_type","id","title","text","mode"} -> that alert as the server sends it
#   GET  /admin/log      -> what was recorded (notes, e-mails, help questions, recoveries, passwords)
# Start: python3 stubs/api/api_server.py --port 18080 [--data stubs/api/data.json] [--mqtt 127.0.0.1:1883]
import argparse
import datetime
import email.parser
import email.policy
import json
import os
import re
import secrets
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TZ = datetime.timezone(datetime.timedelta(hours=3))  # Europe/Minsk: UTC+3 all year
LOCK = threading.RLock()
S = {}  # the whole state, filled by load()


class ApiError(Exception):
    pass


def now(seconds=False):
    return datetime.datetime.now(TZ).strftime('%Y-%m-%d %H:%M:%S' if seconds else '%Y-%m-%d %H:%M')


def flag(v):
    return v is True or str(v).strip().lower() in ('true', '1', 'yes', 'on')


def to_int(v, what='id'):
    try:
        return int(v)
    except (TypeError, ValueError):
        raise ApiError('Неверный параметр: %s' % what)


def text_of(v):
    return '' if v is None else str(v).strip()


def next_id(kind):
    S['ids'][kind] += 1
    return S['ids'][kind]


# ------------------------------------------------------------------ loading

def load(path, base):
    with open(path, encoding='utf-8') as f:
        d = json.loads(f.read().replace('{base}', base))
    S.clear()
    S.update(base=base, event=d['event'], options=d['options'], programs=d['programs'],
             companies={c['id']: c for c in d.get('companies', [])},
             users={u['id']: u for u in d['users']}, reports={r['id']: r for r in d['reports']},
             questions=d.get('report_questions', []), polls={p['id']: p for p in d['polls']},
             news={n['id']: n for n in d['news']}, chats={c['id']: c for c in d['chats']},
             announces=d.get('announces', []), qr_codes=d.get('qr_codes', []),
             tokens={}, queues={}, uploads={}, push_id=0,
             log={'notes': [], 'email_reports': [], 'admin_questions': [], 'recover': [],
                  'passwords': [], 'starclub_votes': []})
    S['sessions'] = {s['id']: s for p in S['programs'] for s in p.get('sessions', [])}
    for u in S['users'].values():
        prepare_user(u)
    comments = [c for n in S['news'].values() for c in n.setdefault('comments', [])]
    messages = [m for c in S['chats'].values() for m in c['messages']]
    S['ids'] = {
        'user': max(S['users']), 'question': max([q['id'] for q in S['questions']] or [0]),
        'news': max(S['news'] or [0]), 'comment': max([c['id'] for c in comments] or [0]),
        'chat': max(S['chats'] or [0]), 'message': max([m['id'] for m in messages] or [0]),
        'announce': max([a['id'] for a in S['announces']] or [0])}


def prepare_user(u):
    u.setdefault('role', 'participant')
    for k in ('favourites', 'registrations', 'workgroups', 'read_message_ids'):
        u.setdefault(k, [])
    u.setdefault('marks', {})
    u.setdefault('score', 0)
    u.setdefault('bonus_points', 0)
    u['device_tokens'] = set(u.get('device_tokens', []))
    return u


# ------------------------------------------------------------------ users and contacts

STR_KEYS = ('first_name', 'middle_name', 'last_name', 'job_title', 'contact_email', 'contact_phone',
            'about', 'site', 'division', 'my_team')
COMPANY_KEYS = ('company_name', 'company_profile', 'company_phone', 'company_email', 'company_address',
                'company_zip', 'company_city', 'company_country', 'company_logo_url', 'company_big_logo_url')
HIDDEN = {'show_email': ('contact_email',), 'show_phone': ('contact_phone',), 'show_site': ('site',),
          'show_job_title': ('job_title',), 'show_division': ('division',),
          'show_company_name': ('company_name',), 'show_company_profile': ('company_profile',),
          'show_company_phone': ('company_phone',), 'show_company_email': ('company_email',),
          'show_company_address': ('company_address', 'company_zip')}
OWN_KEYS = ('qrcode', 'facebook_uid', 'eticket_url', 'partner_qr_code', 'voted_for_name',
            'voted_for_division', 'food_1', 'food_2')


def full_name(u):
    return ' '.join(x for x in (u.get('last_name'), u.get('first_name')) if x) or 'Участник'


def user_report_ids(u):
    return [r['id'] for r in S['reports'].values()
            if u['id'] in r.get('speaker_ids', []) or u['id'] in r.get('moderator_ids', [])]


def contact(u, own=False, viewer=None):
    """ContactInfo. own=True: the user's own full object (userinfo.me)."""
    comp = S['companies'].get(u.get('company_id'), {})
    c = {'id': u['id'], 'role': u['role'], 'workgroups': list(u['workgroups']),
         'allow_chat': bool(u.get('allow_chat', True)), 'app_installed': bool(u.get('app_installed')),
         'score': u['score'], 'partner_id': u.get('partner_id', 0), 'report_ids': user_report_ids(u)}
    for k in STR_KEYS:
        c[k] = u.get(k) or ''
    for k in COMPANY_KEYS:
        c[k] = (u[k] if k in u else comp.get(k)) or ''
    for k in HIDDEN:
        c[k] = bool(u.get(k, True))
    if u.get('photo_url'):
        c['photo_url'] = u['photo_url']
    if own:
        for k in OWN_KEYS:
            c[k] = u.get('qr_code' if k == 'qrcode' else k) or ''
        c['read_message_ids'] = ','.join(str(i) for i in u['read_message_ids'])
    elif viewer is not u:
        for k, keys in HIDDEN.items():
            if not c[k]:
                for key in keys:
                    c[key] = ''
    return c


def new_user(**fields):
    u = {'id': next_id('user'), 'role': 'participant', 'allow_chat': True, 'app_installed': True}
    u.update(fields)
    prepare_user(u)
    S['users'][u['id']] = u
    return u


def phone_digits(s):
    d = re.sub(r'\D', '', s or '')
    if len(d) == 11 and d[0] == '8':
        d = '7' + d[1:]
    elif len(d) == 10:
        d = '7' + d
    return d if len(d) == 11 else None


def find_by_login(login):
    login = text_of(login)
    if not login:
        return None
    for u in S['users'].values():
        if u['role'] != 'guest' and text_of(u.get('contact_email')).lower() == login.lower():
            return u
    digits = phone_digits(login) if '_' not in login else None
    for u in S['users'].values():
        if digits and u['role'] != 'guest' and phone_digits(u.get('contact_phone')) == digits:
            return u
    return None


def new_token(u):
    t = secrets.token_hex(16)
    S['tokens'][t] = u['id']
    return t


def attach_device(u, device_token):
    """One device belongs to the user who last logged in on it."""
    dt = text_of(device_token)
    if dt:
        for other in S['users'].values():
            other['device_tokens'].discard(dt)
        u['device_tokens'].add(dt)
        u['app_installed'] = True


def check_unique(u, email=None, phone=None):
    for o in S['users'].values():
        if o is u or o['role'] == 'guest':
            continue
        if email and text_of(o.get('contact_email')).lower() == email.lower():
            raise ApiError('Пользователь с таким e-mail уже зарегистрирован')
        if phone and phone_digits(phone) and phone_digits(o.get('contact_phone')) == phone_digits(phone):
            raise ApiError('Пользователь с таким телефоном уже зарегистрирован')


# ------------------------------------------------------------------ alerts

def alert(user_ids, alert_type, obj_id, title, text='', mode='popup', extra=None):
    """Queue an alert for every device of each user; publish over MQTT if set.
    extra: dict, or function(user) -> dict, merged into alert.data."""
    for uid in user_ids:
        u = S['users'].get(uid)
        if not u or not u['device_tokens']:
            continue
        S['push_id'] += 1
        data = {'alert_type': alert_type, 'id': obj_id, 'title': title, 'text': text}
        data.update(extra(u) if callable(extra) else (extra or {}))
        a = {'push_id': S['push_id'], 'mode': mode, 'title': title, 'priority': 'normal', 'data': data}
        for dt in sorted(u['device_tokens']):
            S['queues'].setdefault(dt, []).append(a)
            if S.get('mqtt'):
                payload = json.dumps({'status': 'success', 'data': [a]}, ensure_ascii=False).encode('utf-8')
                threading.Thread(target=mqtt_publish, args=(S['mqtt'], dt, payload), daemon=True).start()


def mqtt_publish(server, topic, payload):
    """Minimal MQTT 3.1.1: CONNECT, wait CONNACK, PUBLISH QoS 0, DISCONNECT."""
    def packet(head, body):
        n, length = len(body), bytearray()
        while True:
            b, n = n % 128, n // 128
            length.append(b | (0x80 if n else 0))
            if not n:
                break
        return bytes([head]) + bytes(length) + body

    def mstr(b):
        return len(b).to_bytes(2, 'big') + b
    host, port = server
    try:
        with socket.create_connection((host, port), timeout=5) as s:
            cid = ('api-stub-%d-%s' % (os.getpid(), secrets.token_hex(3))).encode()
            s.sendall(packet(0x10, mstr(b'MQTT') + b'\x04\x02\x00\x3c' + mstr(cid)))
            ack = b''
            while len(ack) < 4:
                chunk = s.recv(4 - len(ack))
                if not chunk:
                    raise OSError('connection closed before CONNACK')
                ack += chunk
            if ack[0] != 0x20 or ack[3] != 0:
                raise OSError('CONNACK refused: %r' % ack)
            s.sendall(packet(0x30, mstr(topic.encode()) + payload))
            s.sendall(b'\xe0\x00')
    except OSError as e:
        print('mqtt publish to %s:%s failed: %s' % (host, port, e), file=sys.stderr)


# ------------------------------------------------------------------ views

def category(cid):
    for c in S['event'].get('categories', []):
        if c['id'] == cid:
            return c
    return None


def registered_count(rid):
    return sum(1 for u in S['users'].values() if rid in u['registrations'])


def remaining_quota(r):
    q = r.get('quota', -1)
    return -1 if q < 0 else max(0, q - registered_count(r['id']))


def report_view(r, u):
    out = {'id': r['id'], 'session_id': r.get('session_id', 0), 'category_id': r.get('category_id', 0),
           'title': r['title'], 'date': r['date'], 'start_time': r['start_time'], 'end_time': r['end_time'],
           'place': r.get('place', ''), 'description': r.get('description', ''),
           'hide_time': r.get('hide_time', False), 'is_service': r.get('is_service', False),
           'registration_mode': r.get('registration_mode', 'none'), 'quota': r.get('quota', -1),
           'remaining_quota': remaining_quota(r), 'hide_quota': r.get('hide_quota', False),
           'is_available': r.get('is_available', True), 'workgroups': r.get('workgroups', []),
           'speaker_info': [contact(S['users'][i], viewer=u) for i in r.get('speaker_ids', []) if i in S['users']],
           'moderators': [contact(S['users'][i], viewer=u) for i in r.get('moderator_ids', []) if i in S['users']],
           'presentation': r.get('presentations', []), 'my_mark': u['marks'].get(str(r['id']), -1),
           'qr_mode': r.get('qr_mode', 0), 'is_clickable': r.get('is_clickable', True)}
    if category(out['category_id']):
        out['category'] = category(out['category_id'])
    return out


def item_view(item_id, u):
    """A favourite may be a report or a session (the app sends both)."""
    if item_id in S['reports']:
        return report_view(S['reports'][item_id], u)
    s = S['sessions'][item_id]
    return {'id': s['id'], 'session_id': 0, 'title': s['title'], 'date': s['date'], 'start_time': s['start_time'],
            'end_time': s['end_time'], 'place': s.get('place', ''), 'hide_time': s.get('hide_time', False),
            'registration_mode': 'none', 'quota': -1, 'remaining_quota': -1, 'is_available': True,
            'speaker_info': [], 'moderators': [], 'presentation': [], 'workgroups': [], 'my_mark': -1}


def programs_view(u):
    out = []
    for p in S['programs']:
        reps = sorted((r for r in S['reports'].values() if r.get('program_id', p['id']) == p['id']),
                      key=lambda r: (r['date'], r['start_time'], r['id']))
        out.append({'id': p['id'], 'title': p['title'], 'description': p.get('description', ''),
                    'start_date': p['start_date'], 'end_date': p['end_date'], 'is_personal': False,
                    'sessions': p.get('sessions', []), 'schedule': [report_view(r, u) for r in reps]})
    dates = (S['event']['start_date'], S['event']['end_date'])
    for pid, title, ids in ((-1, 'Моя программа', u['favourites']), (-2, 'Мои регистрации', u['registrations'])):
        out.append({'id': pid, 'title': title, 'description': '', 'start_date': dates[0], 'end_date': dates[1],
                    'is_personal': True, 'sessions': [],
                    'schedule': [item_view(i, u) for i in ids if i in S['reports'] or i in S['sessions']]})
    return out


def poll_view(p, u):
    closed = p['state'] == 'closed'
    out = {k: p.get(k) for k in ('id', 'program_id', 'workgroup_id', 'title', 'description', 'type', 'report_id',
                                 'closed_at', 'is_compulsory', 'bonus_points', 'is_final', 'show_stats')}
    out.update(state=p['state'], answered=str(u['id']) in p['responses'], questions=[])
    for q in p['questions']:
        qv = {'id': q['id'], 'title': q.get('title', ''), 'question': q['question'], 'type': q['type'],
              'answers': [dict({'correct': False, 'bonus_points': 0, 'show_correct': False}, **a) for a in q['answers']]}
        if closed and p.get('show_stats'):
            given = [r[str(q['id'])] for r in p['responses'].values() if str(q['id']) in r]
            if q['type'] == 'text':
                texts = {}
                for t in given:
                    texts[t] = texts.get(t, 0) + 1
                qv['stats'] = [{'answer': t, 'total': n} for t, n in sorted(texts.items(), key=lambda x: -x[1])]
            else:
                qv['stats'] = [{'answer': a['text'], 'total': sum(1 for g in given if a['id'] in g)} for a in q['answers']]
            qv['total_answered'] = len(given)
        out['questions'].append(qv)
    return out


def news_view(n, u):
    author = S['users'].get(n.get('author_id'), {})
    comments = []
    for c in sorted((c for c in n['comments'] if c.get('approved')), key=lambda c: c['date']):
        cu = S['users'].get(c.get('user_id'), {})
        comments.append({'id': str(c['id']), 'date': c['date'], 'author': full_name(cu) if cu else '',
                         'author_photo': cu.get('photo_url') or '', 'text': c['text']})
    return {'id': n['id'], 'title': n['title'], 'text': n.get('text') or '', 'date': n['date'],
            'subtitle': n.get('subtitle', ''), 'author': full_name(author) if author else n.get('author', ''),
            'author_photo': author.get('photo_url') or '', 'is_admin': n.get('is_admin', False),
            'is_pinned': n.get('is_pinned', False), 'comments_allowed': n.get('comments_allowed', True),
            'likes_allowed': n.get('likes_allowed', True), 'me_liked': u['id'] in n['likes'],
            'likes_count': len(n['likes']), 'comments_count': len(comments), 'comments': comments,
            'is_read': u['id'] in n['read_by']}


def chat_member(c, u, active_only=False):
    return any(x['id'] == u['id'] and (x['active'] or not active_only) for x in c['users'])


def chat_view(c, u, messages=None):
    msgs = sorted(c['messages'] if messages is None else messages, key=lambda m: (m['date'], m['id']))
    read = set(c['read'].get(str(u['id']), [])) | {m['id'] for m in c['messages'] if m['from'] == u['id']}
    allm = sorted(c['messages'], key=lambda m: (m['date'], m['id']))
    return {'id': c['id'], 'closed': c.get('closed', False), 'is_personal': c['is_personal'],
            'with_moderator': c.get('with_moderator', False), 'start_date': c['start_date'],
            'title': c.get('title', ''), 'owner_id': c.get('owner_id', 0),
            'last_message': allm[-1]['date'] if allm else '',
            'users': [{'id': x['id'], 'name': full_name(S['users'].get(x['id'], {})), 'active': x['active']}
                      for x in c['users']],
            'messages': [dict({'mode': ''}, **m) for m in msgs],
            'read_message_ids': sorted(i for i in read if any(m['id'] == i for m in c['messages'])),
            'unread_count': sum(1 for m in c['messages'] if m['id'] not in read)}


def announce_view(a):
    out = {k: a.get(k) for k in ('id', 'type', 'date', 'title', 'text', 'priority')}
    if a.get('link'):
        out['data'] = json.dumps({'data': a['link']}, ensure_ascii=False)  # a JSON *string*
    return out


def get_chat(c_ctx, active_only=False):
    c = S['chats'].get(to_int(c_ctx.args[0]))
    if not c or not chat_member(c, c_ctx.user, active_only):
        raise ApiError('Чат не найден')
    return c


def get_report(rid):
    r = S['reports'].get(to_int(rid))
    if not r:
        raise ApiError('Доклад не найден')
    return r


def get_news(nid):
    n = S['news'].get(to_int(nid))
    if not n or not n.get('approved'):
        raise ApiError('Новость не найдена')
    return n


def not_guest(u):
    if u['role'] == 'guest':
        raise ApiError('Доступно только зарегистрированным участникам')


def need_email(u):
    if not text_of(u.get('contact_email')):
        raise ApiError('Укажите e-mail в профиле, чтобы получать письма')
    return u['contact_email']


# ------------------------------------------------------------------ session / register

def h_session(c):
    b, mode = c.body, c.body.get('mode')
    if mode == 'change':
        if not c.user:
            raise ApiError('Требуется авторизация')
        if text_of(b.get('oldpassw')) != (c.user.get('password') or '') or not c.user.get('password'):
            raise ApiError('Неверный текущий пароль')
        if len(text_of(b.get('newpassw'))) < 4:
            raise ApiError('Новый пароль слишком короткий')
        c.user['password'] = text_of(b['newpassw'])
        return {'message': 'Пароль изменён'}
    if mode == 'recover':
        u = find_by_login(b.get('code'))
        if not u:
            raise ApiError('Пользователь с таким телефоном или e-mail не найден')
        S['log']['recover'].append({'user_id': u['id'], 'code': b.get('code'), 'date': now()})
        return {'message': 'Новый пароль отправлен'}
    if mode == 'login':
        u = find_by_login(b.get('login'))
        if not u or not u.get('password') or text_of(b.get('password')) != u['password']:
            raise ApiError('Неверный логин или пароль')
    elif mode == 'guest':
        u = new_user(role='guest', first_name='Гость', last_name='', allow_chat=False)
    elif mode == 'hash':
        code = text_of(b.get('code'))
        u = next((x for x in S['users'].values() if code and x.get('qr_code') == code), None)
        if not u:
            raise ApiError('QR-код не распознан')
    elif mode == 'fb':
        uid = text_of(b.get('fb_uid'))
        u = next((x for x in S['users'].values() if uid and x.get('facebook_uid') == uid), None)
        if not u:
            raise ApiError('Аккаунт Facebook не привязан. Войдите по e-mail и привяжите его в профиле')
    else:
        raise ApiError('Неизвестный режим входа')
    u['device_model'] = b.get('device_model', u.get('device_model'))
    attach_device(u, b.get('device_token'))
    return {'mode': 'authorized', 'token': new_token(u)}


RENAMED = {'job': 'job_title', 'company': 'company_name', 'email': 'contact_email', 'phone': 'contact_phone'}
DIRECT = ('first_name', 'last_name', 'middle_name', 'about', 'site', 'division', 'company_profile', 'company_phone',
          'company_email', 'company_address', 'company_zip', 'company_city', 'company_country')


def apply_profile(u, b):
    for k in ('first_name', 'last_name', 'email'):
        if k in b and not text_of(b[k]):
            raise ApiError('Заполните обязательные поля: имя, фамилия, e-mail')
    email_ = text_of(b.get('email'))
    if email_ and not re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', email_):
        raise ApiError('Неверный электронный адрес')
    check_unique(u, email_, text_of(b.get('phone')) if '_' not in text_of(b.get('phone')) else None)
    for k in DIRECT:
        if k in b:
            u[k] = text_of(b[k])
    for k, field in RENAMED.items():
        if k in b:
            u[field] = text_of(b[k])
    for k in HIDDEN:
        if 'hide' + k[4:] in b:
            u[k] = not flag(b['hide' + k[4:]])
    if 'allow_chat' in b:
        u['allow_chat'] = flag(b['allow_chat'])


def h_register(c):
    b, u, token = c.body, c.user, c.token
    if b.get('mode') == 'fb':
        fb = text_of(b.get('fb_uid'))
        if not fb:
            raise ApiError('Не получен идентификатор Facebook')
        owner = next((x for x in S['users'].values() if x.get('facebook_uid') == fb), None)
        if u and u['role'] != 'guest':
            if owner and owner is not u:
                raise ApiError('Этот аккаунт Facebook уже привязан к другому пользователю')
            u['facebook_uid'] = fb
        else:
            u = owner or find_by_login(b.get('email'))
            if not u:
                for k in ('first_name', 'last_name', 'email'):
                    if not text_of(b.get(k)):
                        raise ApiError('Facebook не передал имя, фамилию или e-mail')
                u = new_user(first_name=text_of(b['first_name']), last_name=text_of(b['last_name']),
                             contact_email=text_of(b['email']), photo_url=b.get('photo_url'))
            u['facebook_uid'] = fb
            token = new_token(u)
    elif u is None or u['role'] == 'guest':
        for k in ('first_name', 'last_name', 'email'):
            if not text_of(b.get(k)):
                raise ApiError('Заполните обязательные поля: имя, фамилия, e-mail')
        if u is None:
            u = new_user()
            token = None
        try:
            apply_profile(u, b)
        except ApiError:
            if token is None:
                del S['users'][u['id']]
            raise
        u['role'] = 'participant'
        u['qr_code'] = u.get('qr_code') or 'ML18-NEW-%04d' % u['id']
        if not u.get('password'):
            u['password'] = text_of(b.get('password')) or secrets.token_urlsafe(6)
            S['log']['passwords'].append({'user_id': u['id'], 'login': u['contact_email'], 'password': u['password']})
        token = token or new_token(u)
    else:
        apply_profile(u, b)
    if 'photo' in c.files:
        name = 'u%d_%s.jpg' % (u['id'], secrets.token_hex(4))
        S['uploads'][name] = c.files['photo']
        u['photo_url'] = '%s/img/upload/%s' % (S['base'], name)
    elif flag(b.get('delete_photo')):
        u['photo_url'] = None
    attach_device(u, b.get('device_token'))
    return {'token': token, 'id': u['id']}


# ------------------------------------------------------------------ GET handlers

def h_userinfo(c):
    u = c.user
    return {'bonus_points': u['bonus_points'], 'me': contact(u, own=True),
            'announces': [announce_view(a) for a in S['announces'] if a.get('user_ids') is None or u['id'] in a['user_ids']],
            'events': [{'id': S['event']['id'], 'title': S['event']['title'], 'place': S['event'].get('place', '')}]}


def h_chats(c):
    lst = [x for x in S['chats'].values() if chat_member(x, c.user) and c.user['id'] not in x['deleted_for']]
    return sorted((chat_view(x, c.user) for x in lst), key=lambda v: v['last_message'] or v['start_date'], reverse=True)


def h_chat(c):
    x = get_chat(c)
    if c.user['id'] in x['deleted_for']:
        raise ApiError('Чат удалён')
    return chat_view(x, c.user)


def h_contacts(c):
    return [contact(u, viewer=c.user) for u in sorted(S['users'].values(), key=lambda u: u['id']) if u['role'] != 'guest']


def h_polls(c):
    return [poll_view(p, c.user) for p in S['polls'].values() if p['state'] != 'hidden']


def h_poll(c):
    p = S['polls'].get(to_int(c.args[0]))
    if not p or p['state'] == 'hidden':
        raise ApiError('Опрос не найден')
    return poll_view(p, c.user)


def h_newsfeed(c):
    items = [news_view(n, c.user) for n in S['news'].values() if n.get('approved')]
    items.sort(key=lambda n: n['date'], reverse=True)
    items.sort(key=lambda n: not n['is_pinned'])
    return items


def h_rating(c):
    people = sorted((u for u in S['users'].values() if u['role'] != 'guest'), key=lambda u: (-u['score'], u['id']))

    def entry(u, rank):
        comp = contact(u)
        return {'id': u['id'], 'rank': rank, 'first_name': comp['first_name'], 'last_name': comp['last_name'],
                'middle_name': comp['middle_name'], 'company_name': comp['company_name'],
                'job_title': comp['job_title'], 'photo': u.get('photo_url') or '', 'score': u['score']}
    ranked, rank = [], 0
    for i, u in enumerate(people):
        if i == 0 or u['score'] != people[i - 1]['score']:
            rank = i + 1
        ranked.append(entry(u, rank))
    teams = {}
    for u in people:
        if u.get('my_team'):
            teams[u['my_team']] = teams.get(u['my_team'], 0) + u['score']
    top_team = [{'id': i + 1, 'rank': i + 1, 'first_name': t, 'last_name': '', 'middle_name': '', 'company_name': '',
                 'job_title': '', 'photo': '', 'score': s}
                for i, (t, s) in enumerate(sorted(teams.items(), key=lambda x: -x[1]))]
    me = next((e for e in ranked if e['id'] == c.user['id']), None) or entry(c.user, 0)
    return {'top10': ranked[:10], 'topTeam': top_team, 'me': me}


def h_updates(c):
    dt = text_of(c.query.get('device_token'))
    if not dt:
        raise ApiError('Не указан device_token')
    attach_device(c.user, dt)
    return S['queues'].pop(dt, [])


def h_questions(c):
    r = get_report(c.args[0])
    out = []
    for q in S['questions']:
        if q['report_id'] == r['id'] and q.get('approved'):
            author = '' if q.get('anonymous') else full_name(S['users'].get(q['user_id'], {}))
            out.append({'id': q['id'], 'text': q['text'], 'author_name': author, 'date': q['date'],
                        'likes_count': len(q['likes']), 'me_liked': c.user['id'] in q['likes']})
    return sorted(out, key=lambda q: (-q['likes_count'], q['date']))


# ------------------------------------------------------------------ POST handlers: reports, polls, programme

def h_email_notes(c):
    addr = need_email(c.user)
    notes = c.body.get('notes')
    if not isinstance(notes, list) or not notes:
        raise ApiError('Нет заметок для отправки')
    clean = []
    for n in notes:
        if not isinstance(n, dict) or not text_of(n.get('text')):
            raise ApiError('Пустая заметка')
        rid = to_int(n.get('report_id', 0), 'report_id')
        if rid and rid not in S['reports']:
            raise ApiError('Доклад не найден')
        clean.append({'report_id': rid, 'title': text_of(n.get('title')), 'text': text_of(n['text'])})
    S['log']['notes'].append({'user_id': c.user['id'], 'email': addr, 'notes': clean, 'date': now()})
    return {'sent': len(clean), 'email': addr}


def h_email_reports(c):
    addr = need_email(c.user)
    items = c.body.get('reports')
    if not isinstance(items, list) or not items:
        raise ApiError('Нет материалов для отправки')
    clean = []
    for it in items:
        r = get_report(it.get('report_id') if isinstance(it, dict) else None)
        pid = it.get('presentation_id')
        if pid is not None and not any(p['id'] == to_int(pid) for p in r.get('presentations', [])):
            raise ApiError('Материал не найден')
        clean.append({'report_id': r['id'], 'presentation_id': pid, 'note': it.get('note')})
    S['log']['email_reports'].append({'user_id': c.user['id'], 'email': addr, 'reports': clean, 'date': now()})
    return {'sent': len(clean), 'email': addr}


def vote_allowed_ids():
    return {x['report_id'] for x in S['options'].get('vote_allowed', []) if isinstance(x, dict)}  # bare ints ignored, as the app does


def h_vote(c):
    r = get_report(c.args[0])
    if r['id'] not in vote_allowed_ids():
        raise ApiError('Оценка этого доклада недоступна')
    mark = to_int(c.body.get('mark'), 'mark')
    if not 1 <= mark <= 10:
        raise ApiError('Оценка должна быть от 1 до 10')
    if str(r['id']) in c.user['marks']:
        raise ApiError('Вы уже оценили этот доклад')
    c.user['marks'][str(r['id'])] = mark
    return {'report_id': r['id'], 'my_mark': mark}


def h_ask(c):
    r = get_report(c.args[0])
    text = text_of(c.body.get('question'))
    if not text:
        raise ApiError('Введите вопрос')
    rule = next((x for x in S['options']['questions_allowed']
                 if (x['report_id'] if isinstance(x, dict) else x) == r['id']), None)
    if rule is None:
        raise ApiError('Вопросы к этому докладу не принимаются')
    sid = to_int(c.body.get('speaker_id', 0), 'speaker_id')
    if sid and (sid not in r.get('speaker_ids', []) + r.get('moderator_ids', [])
                or (isinstance(rule, dict) and 'speaker_ids' in rule and sid not in rule['speaker_ids'])):
        raise ApiError('Этому докладчику нельзя задать вопрос')
    q = {'id': next_id('question'), 'report_id': r['id'], 'user_id': c.user['id'], 'speaker_id': sid,
         'anonymous': flag(c.body.get('anonymous')), 'text': text, 'date': now(), 'approved': False, 'likes': []}
    S['questions'].append(q)
    return {'question_id': q['id'], 'status': 'moderation'}


def h_question_like(c):
    r = get_report(c.args[0])
    qid = to_int(c.body.get('question_id'), 'question_id')
    q = next((x for x in S['questions'] if x['id'] == qid and x['report_id'] == r['id'] and x.get('approved')), None)
    if not q:
        raise ApiError('Вопрос не найден')
    if c.user['id'] not in q['likes']:
        q['likes'].append(c.user['id'])
    return {'question_id': q['id'], 'likes_count': len(q['likes']), 'me_liked': True}


def h_admin_question(c):
    text = text_of(c.body.get('question'))
    if not text:
        raise ApiError('Введите вопрос')
    S['log']['admin_questions'].append({'user_id': c.user['id'], 'question': text, 'date': now()})
    return {'id': len(S['log']['admin_questions'])}


def h_poll_answer(c):
    p = S['polls'].get(to_int(c.args[0]))
    if not p or p['state'] == 'hidden':
        raise ApiError('Опрос не найден')
    if p['state'] == 'closed':
        raise ApiError('Опрос уже закрыт')
    if str(c.user['id']) in p['responses']:
        raise ApiError('Вы уже ответили на этот опрос')
    given = {}
    for item in c.body.get('answers') or []:
        qid = to_int(item.get('question_id') if isinstance(item, dict) else None, 'question_id')
        given[qid] = item.get('answers')
    record, points = {}, p.get('bonus_points', 0)
    for q in p['questions']:
        a = given.get(q['id'])
        if q['type'] == 'text':
            if not text_of(a) or isinstance(a, list):
                raise ApiError('Ответьте на вопрос «%s»' % (q.get('title') or q['question']))
            record[str(q['id'])] = text_of(a)
            continue
        ids = [to_int(x, 'answer') for x in (a if isinstance(a, list) else [a] if a is not None else [])]
        valid = {x['id']: x for x in q['answers']}
        if not ids or any(i not in valid for i in ids) or (q['type'] == 'radio' and len(ids) != 1):
            raise ApiError('Ответьте на вопрос «%s»' % (q.get('title') or q['question']))
        record[str(q['id'])] = sorted(set(ids))
        points += sum(valid[i].get('bonus_points', 0) for i in set(ids))
    p['responses'][str(c.user['id'])] = record
    c.user['score'] += points
    c.user['bonus_points'] += points
    return {'poll_id': p['id'], 'bonus_points': points, 'score': c.user['score']}


def h_myprg(c):
    ids = c.body.get('reports')
    if not isinstance(ids, list):
        raise ApiError('Неверный список докладов')
    fav = []
    for i in ids:
        i = to_int(i, 'report')
        if (i in S['reports'] or i in S['sessions']) and i not in fav:
            fav.append(i)
    c.user['favourites'] = fav
    return {'reports': fav}


def h_myprg_register(c):
    u, r = c.user, get_report(c.body.get('report_id'))
    not_guest(u)
    if r.get('registration_mode', 'none') in ('none', 'closed') or not r.get('is_available', True):
        raise ApiError('Регистрация на это мероприятие закрыта')
    mode = c.body.get('mode')
    if mode == 'add':
        if r['id'] not in u['registrations']:
            if remaining_quota(r) == 0:
                raise ApiError('Свободных мест нет')
            u['registrations'].append(r['id'])
    elif mode == 'delete':
        if r['id'] not in u['registrations']:
            raise ApiError('Вы не зарегистрированы на это мероприятие')
        u['registrations'].remove(r['id'])
    else:
        raise ApiError('Неизвестный режим')
    return {'report_id': r['id'], 'registered': r['id'] in u['registrations'], 'remaining_quota': remaining_quota(r)}


def h_qr_redeem(c):
    u = c.user
    not_guest(u)
    code = text_of(c.body.get('code'))
    q = next((x for x in S['qr_codes'] if x['code'] == code), None)
    if not q:
        raise ApiError('QR-код не распознан')
    if q.get('partner_id') and q['partner_id'] == u.get('partner_id'):
        raise ApiError('Нельзя сканировать код своей компании')
    if u['id'] in q['redeemed_by']:
        raise ApiError('Вы уже получили баллы за этот код')
    q['redeemed_by'].append(u['id'])
    u['score'] += q['points']
    u['bonus_points'] += q['points']
    return {'points': q['points'], 'score': u['score'], 'title': q.get('title', '')}


def h_starclub(c):
    name = text_of(c.body.get('name'))
    if not name:
        raise ApiError('Укажите, за кого вы голосуете')
    c.user['voted_for_name'], c.user['voted_for_division'] = name, text_of(c.body.get('division'))
    S['log']['starclub_votes'].append({'user_id': c.user['id'], 'name': name, 'division': c.user['voted_for_division']})
    return {'voted_for_name': name, 'voted_for_division': c.user['voted_for_division']}


def h_mark_messages_read(c):
    ids = [x.strip() for x in str(c.body.get('message_ids') or '').split(',') if x.strip()]
    for i in ids:
        if not re.fullmatch(r'-?\d+', i):
            raise ApiError('Неверный список сообщений')
        if int(i) not in c.user['read_message_ids']:
            c.user['read_message_ids'].append(int(i))
    return {'read_message_ids': ','.join(str(i) for i in c.user['read_message_ids'])}


# ------------------------------------------------------------------ POST handlers: chats

def chat_alert(ch, uids, alert_type, title, text, mode='popup'):
    alert(uids, alert_type, ch['id'], title, text, mode)


def h_chat_start(c):
    u = c.user
    not_guest(u)
    other = S['users'].get(to_int(c.body.get('to'), 'to'))
    if not other or other['role'] == 'guest' or other is u:
        raise ApiError('Пользователь не найден')
    if not other.get('allow_chat', True):
        raise ApiError('Пользователь не принимает сообщения')
    for ch in S['chats'].values():
        if ch['is_personal'] and {x['id'] for x in ch['users']} == {u['id'], other['id']}:
            for x in ch['users']:
                if x['id'] == u['id']:
                    x['active'] = True
            if u['id'] in ch['deleted_for']:
                ch['deleted_for'].remove(u['id'])
            return chat_view(ch, u)
    ch = {'id': next_id('chat'), 'is_personal': True, 'with_moderator': other['role'] in ('moderator', 'administrator'),
          'closed': False, 'owner_id': u['id'], 'title': '', 'start_date': now(),
          'users': [{'id': u['id'], 'active': True}, {'id': other['id'], 'active': True}],
          'messages': [], 'read': {}, 'deleted_for': []}
    S['chats'][ch['id']] = ch
    chat_alert(ch, [other['id']], 'chat_new', 'Новый чат', '%s начал(а) с вами чат' % full_name(u))
    return chat_view(ch, u)


def h_chat_group(c):
    u = c.user
    not_guest(u)
    ids = c.body.get('to')
    if not isinstance(ids, list) or not ids:
        raise ApiError('Выберите участников чата')
    members = []
    for i in ids:
        o = S['users'].get(to_int(i, 'to'))
        if not o or o['role'] == 'guest':
            raise ApiError('Пользователь не найден')
        if o is not u and o['id'] not in members:
            members.append(o['id'])
    if not members:
        raise ApiError('Выберите участников чата')
    ch = {'id': next_id('chat'), 'is_personal': False,
          'with_moderator': any(S['users'][i]['role'] in ('moderator', 'administrator') for i in members + [u['id']]),
          'closed': False, 'owner_id': u['id'], 'title': text_of(c.body.get('title')), 'start_date': now(),
          'users': [{'id': i, 'active': True} for i in [u['id']] + members], 'messages': [], 'read': {}, 'deleted_for': []}
    S['chats'][ch['id']] = ch
    chat_alert(ch, members, 'chat_new', 'Новый групповой чат', '%s пригласил(а) вас в групповой чат' % full_name(u))
    return chat_view(ch, u)


def h_chat_message(c):
    u, ch = c.user, get_chat(c, active_only=True)
    if ch.get('closed'):
        raise ApiError('Чат закрыт')
    text = text_of(c.body.get('message'))
    if not text:
        raise ApiError('Пустое сообщение')
    m = {'id': next_id('message'), 'from': u['id'], 'message': text, 'date': now()}
    ch['messages'].append(m)
    others = [x['id'] for x in ch['users'] if x['active'] and x['id'] != u['id']]
    if ch['is_personal']:
        ch['deleted_for'] = [i for i in ch['deleted_for'] if i not in others]
    alert(others, 'chat_message', ch['id'], full_name(u), text, 'silent',
          extra=lambda o: {'title': '%s: %s' % (full_name(u), text), 'object': chat_view(ch, o, [m])})
    return {'message_id': m['id'], 'chat_id': ch['id'], 'date': m['date']}


def h_chat_mark_read(c):
    ch = get_chat(c)
    ids = {int(x) for x in str(c.body.get('message_ids') or '').split(',') if x.strip().lstrip('-').isdigit()}
    known = {m['id'] for m in ch['messages']}
    read = ch['read'].setdefault(str(c.user['id']), [])
    read.extend(sorted(i for i in ids & known if i not in read))
    return {'chat_id': ch['id'], 'read_message_ids': sorted(read)}


def h_chat_invite(c):
    u, ch = c.user, get_chat(c, active_only=True)
    o = S['users'].get(to_int(c.body.get('user'), 'user'))
    if not o or o['role'] == 'guest':
        raise ApiError('Пользователь не найден')
    entry = next((x for x in ch['users'] if x['id'] == o['id']), None)
    if ch['is_personal'] and not entry:
        raise ApiError('В личный чат нельзя пригласить третьего участника')
    if entry and entry['active'] and o['id'] not in ch['deleted_for']:
        return chat_view(ch, u)
    if entry:
        entry['active'] = True
    else:
        ch['users'].append({'id': o['id'], 'active': True})
    if o['id'] in ch['deleted_for']:
        ch['deleted_for'].remove(o['id'])
    chat_alert(ch, [o['id']], 'chat_added', 'Приглашение в чат', '%s добавил(а) вас в чат' % full_name(u))
    return chat_view(ch, u)


def leave_chat(ch, u):
    for x in ch['users']:
        if x['id'] == u['id']:
            x['active'] = False


def delete_chat(ch, u):
    leave_chat(ch, u)
    if u['id'] not in ch['deleted_for']:
        ch['deleted_for'].append(u['id'])


def h_chat_leave(c):
    leave_chat(get_chat(c), c.user)
    return {'chat_id': to_int(c.args[0])}


def h_chat_delete(c):
    delete_chat(get_chat(c), c.user)
    return {'chat_id': to_int(c.args[0])}


def batch(fn):
    def h(c):
        ids = c.body.get('chat_ids')
        if not isinstance(ids, list):
            raise ApiError('Неверный список чатов')
        done = []
        for i in ids:
            ch = S['chats'].get(to_int(i, 'chat_id'))
            if ch and chat_member(ch, c.user):
                fn(ch, c.user)
                done.append(ch['id'])
        return {'chat_ids': done}
    return h


# ------------------------------------------------------------------ POST handlers: news

def h_news_read(c):
    n = get_news(c.args[0])
    if c.user['id'] not in n['read_by']:
        n['read_by'].append(c.user['id'])
    return {'news_id': n['id'], 'is_read': True}


def h_news_like(c):
    n = get_news(c.args[0])
    not_guest(c.user)
    if not n.get('likes_allowed', True):
        raise ApiError('Отметки «нравится» для этой новости отключены')
    if c.user['id'] not in n['likes']:
        n['likes'].append(c.user['id'])
    return {'news_id': n['id'], 'likes_count': len(n['likes']), 'me_liked': True}


def h_news_comment(c):
    n = get_news(c.args[0])
    not_guest(c.user)
    if not n.get('comments_allowed', True):
        raise ApiError('Комментарии к этой новости отключены')
    text = text_of(c.body.get('text'))
    if not text:
        raise ApiError('Пустой комментарий')
    n['comments'].append({'id': next_id('comment'), 'user_id': c.user['id'], 'text': text, 'date': now(), 'approved': False})
    return news_view(n, c.user)


def h_news_comments(c):
    return news_view(get_news(c.args[0]), c.user)


def h_news_post(c):
    not_guest(c.user)
    text = text_of(c.body.get('text'))
    if not 1 <= len(text) <= 1999:
        raise ApiError('Текст новости должен быть от 1 до 1999 символов')
    title = text_of(c.body.get('title')) or text[:200]
    n = {'id': next_id('news'), 'title': title, 'subtitle': '', 'text': text, 'date': now(True), 'author_id': c.user['id'],
         'is_admin': c.user['role'] in ('administrator', 'moderator'), 'is_pinned': False, 'approved': False,
         'comments_allowed': True, 'likes_allowed': True, 'likes': [], 'read_by': [], 'comments': []}
    S['news'][n['id']] = n
    return dict(news_view(n, c.user), status='moderation')


# ------------------------------------------------------------------ admin (no token; for tests)

def everyone():
    return list(S['users'])


def a_announce(c):
    b = c.body
    if not text_of(b.get('title')):
        raise ApiError('Нужен title')
    ids = b.get('user_ids')
    if ids is not None and (not isinstance(ids, list) or any(to_int(i) not in S['users'] for i in ids)):
        raise ApiError('Неизвестный пользователь в user_ids')
    a = {'id': next_id('announce'), 'type': 'announce', 'date': now(), 'priority': b.get('priority', 'normal'),
         'title': text_of(b['title']), 'text': text_of(b.get('text')),
         'user_ids': None if ids is None else [int(i) for i in ids], 'link': b.get('link')}
    S['announces'].append(a)
    alert(everyone() if ids is None else a['user_ids'], 'announce', a['id'], a['title'], a['text'],
          b.get('mode', 'popup'))
    return announce_view(a)


def a_approve(c):
    b = c.body
    if 'news_id' in b:
        n = S['news'].get(to_int(b['news_id']))
        if not n:
            raise ApiError('Новость не найдена')
        if not n['approved']:
            n['approved'] = True
            alert(everyone(), 'news_available', n['id'], n['title'], n['title'], 'silent',
                  extra=lambda o: {'info': news_view(n, o)})
        return {'news_id': n['id'], 'approved': True}
    if 'comment_id' in b:
        cm = next((x for n in S['news'].values() for x in n['comments'] if x['id'] == to_int(b['comment_id'])), None)
        if not cm:
            raise ApiError('Комментарий не найден')
        cm['approved'] = True
        return {'comment_id': cm['id'], 'approved': True}
    if 'question_id' in b:
        q = next((x for x in S['questions'] if x['id'] == to_int(b['question_id'])), None)
        if not q:
            raise ApiError('Вопрос не найден')
        if not q['approved']:
            q['approved'] = True
            alert(everyone(), 'report_question', q['report_id'], 'Новый вопрос к докладу', q['text'], 'silent')
        return {'question_id': q['id'], 'approved': True}
    raise ApiError('Нужен news_id, comment_id или question_id')


def a_poll(c):
    p = S['polls'].get(to_int(c.body.get('poll_id')))
    state = c.body.get('state')
    if not p or state not in ('open', 'closed', 'hidden'):
        raise ApiError('Нужны poll_id и state (open|closed|hidden)')
    old, p['state'] = p['state'], state
    if state == 'open' and old != 'open':
        alert(everyone(), 'poll_available', p['id'], 'Доступен опрос', p['title'])
    elif state != 'open' and old == 'open':
        alert(everyone(), 'poll_disabled', p['id'], 'Опрос закрыт', p['title'], 'silent')
    return poll_view(p, {'id': 0})


def a_report(c):
    r = get_report(c.body.get('report_id'))
    changed = {k: v for k, v in c.body.items() if k in ('title', 'date', 'start_time', 'end_time', 'place', 'description',
                                                         'is_available', 'registration_mode', 'quota', 'hide_quota',
                                                         'hide_time', 'qr_mode', 'is_clickable')}
    if not changed:
        raise ApiError('Нечего менять')
    r.update(changed)
    users = [u['id'] for u in S['users'].values() if r['id'] in u['favourites'] + u['registrations']
             or r['id'] in user_report_ids(u)]
    alert(users, 'report_changed', r['id'], 'Изменение в программе',
          '«%s»: %s %s–%s, %s' % (r['title'], r['date'], r['start_time'], r['end_time'], r.get('place', '')))
    return {'report_id': r['id'], 'changed': sorted(changed), 'notified_user_ids': users}


def a_alert(c):
    b = c.body
    alert([int(i) for i in b['user_ids']], b['alert_type'], to_int(b['id']), text_of(b['title']), text_of(b.get('text')),
          b.get('mode', 'popup'))
    return {'alert_type': b['alert_type'], 'id': b['id']}


def a_log(c):
    pending = {'news': [n['id'] for n in S['news'].values() if not n['approved']],
               'comments': [x['id'] for n in S['news'].values() for x in n['comments'] if not x['approved']],
               'questions': [q['id'] for q in S['questions'] if not q['approved']]}
    return dict(S['log'], pending=pending, queues={k: len(v) for k, v in S['queues'].items()})


# ------------------------------------------------------------------ dispatch

N = r'(-?\d+)'
ROUTES = [  # (method, path regex under /api/v1/, handler, needs a user)
    ('POST', r'session', h_session, False),
    ('POST', r'register', h_register, False),
    ('GET', r'eventinfo', lambda c: S['event'], True),
    ('GET', r'options', lambda c: S['options'], True),
    ('GET', r'programs', lambda c: programs_view(c.user), True),
    ('GET', r'contacts', h_contacts, True),
    ('GET', r'polls', h_polls, True),
    ('GET', r'newsfeed', h_newsfeed, True),
    ('GET', r'user_rating', h_rating, True),
    ('GET', r'userinfo', h_userinfo, True),
    ('GET', r'chats', h_chats, True),
    ('GET', r'chats/' + N, h_chat, True),
    ('GET', r'polls/' + N, h_poll, True),
    ('GET', r'my_program', lambda c: programs_view(c.user)[-2:], True),
    ('GET', r'newsfeed/' + N + '/comments', h_news_comments, True),
    ('GET', r'reports/' + N + '/questions', h_questions, True),
    ('GET', r'updates', h_updates, True),
    ('POST', r'email/notes', h_email_notes, True),
    ('POST', r'email/reports', h_email_reports, True),
    ('POST', r'reports/' + N + '/vote', h_vote, True),
    ('POST', r'reports/' + N + '/question', h_ask, True),
    ('POST', r'reports/' + N + '/like', h_question_like, True),
    ('POST', r'admin_question', h_admin_question, True),
    ('POST', r'polls/' + N, h_poll_answer, True),
    ('POST', r'myprg', h_myprg, True),
    ('POST', r'myprg/register', h_myprg_register, True),
    ('POST', r'chats', h_chat_start, True),
    ('POST', r'chats/group', h_chat_group, True),
    ('POST', r'chats/' + N + '/message', h_chat_message, True),
    ('POST', r'chats/' + N + '/mark_read', h_chat_mark_read, True),
    ('POST', r'chats/' + N + '/invite', h_chat_invite, True),
    ('POST', r'chats/' + N + '/leave', h_chat_leave, True),
    ('POST', r'chats/' + N + '/delete', h_chat_delete, True),
    ('POST', r'chats/batch_delete', batch(delete_chat), True),
    ('POST', r'chats/batch_exit', batch(leave_chat), True),
    ('POST', r'mark_messages_read', h_mark_messages_read, True),
    ('POST', r'news/' + N + '/read', h_news_read, True),
    ('POST', r'newsfeed/' + N + '/like', h_news_like, True),
    ('POST', r'newsfeed/' + N + '/comment', h_news_comment, True),
    ('POST', r'newsfeed', h_news_post, True),
    ('POST', r'qr_redeem', h_qr_redeem, True),
    ('POST', r'starclub_vote', h_starclub, True),
]
ADMIN = {('POST', 'announce'): a_announce, ('POST', 'approve'): a_approve, ('POST', 'poll'): a_poll,
         ('POST', 'report'): a_report, ('POST', 'alert'): a_alert, ('GET', 'log'): a_log}
TYPES = {'.png': 'image/png', '.jpg': 'image/jpeg', '.pdf': 'application/pdf'}


class Ctx:
    def __init__(self, **kw):
        self.__dict__.update(kw)


def parse_body(ctype, raw):
    """JSON object or multipart/form-data -> (fields, files)."""
    if ctype.lower().startswith('multipart/form-data'):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + raw)
        fields, files = {}, {}
        for part in msg.iter_parts():
            name = part.get_param('name', header='content-disposition')
            data = part.get_payload(decode=True) or b''
            if part.get_filename() is not None:
                files[name] = data
            elif name:
                fields[name] = data.decode('utf-8', 'replace')
        return fields, files
    try:
        body = json.loads(raw.decode('utf-8') or '{}')
    except ValueError:
        raise ApiError('Неверный формат запроса')
    if not isinstance(body, dict):
        raise ApiError('Неверный формат запроса')
    return body, {}


class Handler(BaseHTTPRequestHandler):
    server_version = 'MedLabApiStub/1.0'

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def send(self, code, body, ctype='application/json; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        parts = urlsplit(self.path)
        path = re.sub(r'/+', '/', parts.path)
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)) if method == 'POST' else b''
        m = re.fullmatch(r'/(img|files)/(upload/)?([\w. -]+)', unquote(path))
        if m:
            with LOCK:
                data = S['uploads'].get(m.group(3)) if m.group(2) else None
            fn = os.path.join(HERE, 'img', m.group(3))
            if data is None and not m.group(2) and os.path.isfile(fn):
                with open(fn, 'rb') as f:
                    data = f.read()
            if data is None:
                return self.send(404, b'not found', 'text/plain')
            return self.send(200, data, TYPES.get(os.path.splitext(fn)[1], 'application/octet-stream'))
        try:
            query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
            body, files = parse_body(self.headers.get('Content-Type') or '', raw) if method == 'POST' else ({}, {})
            sub = path[len('/api/v1/'):].strip('/') if path.startswith('/api/v1/') else None
            with LOCK:
                if path.startswith('/admin/'):
                    fn = ADMIN.get((method, path[len('/admin/'):].strip('/')))
                    if not fn:
                        raise ApiError('Неизвестная команда')
                    data = fn(Ctx(body=body, query=query))
                else:
                    route = next(((r, mm) for r in ROUTES if r[0] == method and sub is not None
                                  for mm in [re.fullmatch(r[1], sub)] if mm), None)
                    if not route:
                        raise ApiError('Неизвестный метод API')
                    (_, _, fn, needs_user), mm = route
                    token = text_of(body.get('token') if 'token' in body else query.get('token'))
                    user = S['users'].get(S['tokens'].get(token)) if token not in ('', 'null') else None
                    if needs_user and not user:
                        raise ApiError('Требуется авторизация: войдите в приложение заново')
                    data = fn(Ctx(user=user, token=token if user else None, body=body, files=files,
                                  query=query, args=mm.groups()))
                out = {'status': 'success', 'data': data}
        except ApiError as e:
            out = {'status': 'error', 'message': str(e)}
        except Exception as e:  # keep the envelope even on a bug, and say so on stderr
            import traceback
            traceback.print_exc()
            out = {'status': 'error', 'message': 'Внутренняя ошибка сервера: %s' % e}
        self.send(200, json.dumps(out, ensure_ascii=False, default=sorted).encode('utf-8'))


def main():
    ap = argparse.ArgumentParser(description='Stand-in API server of the event app (see the head of this file).')
    ap.add_argument('--port', type=int, default=18080)
    ap.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    ap.add_argument('--mqtt', help='HOST:PORT of an MQTT broker to publish alerts to (topic = device token)')
    ap.add_argument('--base', help='base URL put in place of {base} (default http://127.0.0.1:PORT)')
    a = ap.parse_args()
    base = (a.base or 'http://127.0.0.1:%d' % a.port).rstrip('/')
    load(a.data, base)
    if a.mqtt:
        host, _, port = a.mqtt.rpartition(':')
        S['mqtt'] = (host or '127.0.0.1', int(port))
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('API stand-in on http://127.0.0.1:%d/api/v1/ (base %s, mqtt %s)' % (a.port, base, a.mqtt or 'off'), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()

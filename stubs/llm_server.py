#!/usr/bin/env python3
"""Stand-in for the AI chat model, for trying auto-reply on this machine.

Serves POST /chat/completions in the OpenAI style that AutoReplyService calls: it checks the
Bearer key and the model it was started with (401 otherwise) and answers with a reply made from
the messages it was sent: it answers the last user message and confirms a day (yyyy-MM-dd) that
the system message names.

    python3 stubs/llm_server.py --port 8082 --key test-key --model stub-model
The licence's config points the app at it (llm_base_url http://127.0.0.1:8082, llm_api_key,
llm_model)."""
import argparse, re
from stub_http import JsonHandler, serve


def reply_to(messages):
    system = " ".join(m.get("content", "") for m in messages if m.get("role") == "system")
    users = [m.get("content", "") for m in messages if m.get("role") == "user"]
    text = f'Thanks for your message "{users[-1]}".' if users else "Hello!"
    day = re.search(r"\d{4}-\d{2}-\d{2}", system)
    return text + (f" You are booked for {day.group(0)}." if day else "")


class Handler(JsonHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/chat/completions":
            return self.answer(404, {"error": {"message": "not found"}})
        sent = self.read_json()
        if sent is None:
            return
        if self.headers.get("Authorization") != f"Bearer {ARGS.key}" or sent.get("model") != ARGS.model:
            return self.answer(401, {"error": {"message": "invalid API key or model"}})
        content = reply_to(sent.get("messages") or [])
        self.answer(200, {"object": "chat.completion", "model": ARGS.model, "choices": [
            {"index": 0, "finish_reason": "stop",
             "message": {"role": "assistant", "content": content}}]})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8082)
    parser.add_argument("--key", required=True)
    parser.add_argument("--model", required=True)
    ARGS = parser.parse_args()
    serve(ARGS.port, Handler)

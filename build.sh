#!/usr/bin/env bash
# Builds from a clean checkout and runs the tests (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
python3 tools/prepare.py
mvn -B test "$@"
